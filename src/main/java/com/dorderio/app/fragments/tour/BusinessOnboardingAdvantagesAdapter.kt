/*
 * Fills a RecyclerView with onboarding advantage rows, each showing an icon, a title and a
 * description. Each text comes either from a string resource id or from a lambda. The view holder
 * uses the id when it is set and otherwise invokes the lambda during binding, so computed text
 * such as counts or the premium-stock wording is rebuilt every time a row binds. When the
 * constructor gets an empty list, a built-in list of six advantages is used. All rows use one
 * layout and one view type.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.hasPremiumStock
import com.dorderio.app.utilities.stockImageMillions
import com.dorderio.businesscards.R
import com.dorderio.core.base.getQuantityStringWithArgs
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.bind
import com.dorderio.core.util.inflate
import kotlin.math.max

class BusinessOnboardingAdvantagesAdapter(
    advantages: List<Advantage> = emptyList()
) : RecyclerView.Adapter<BusinessOnboardingAdvantagesAdapter.BusinessOnboardingAdvantagesViewHolder>() {

    /**
     * When both the id and the lambda for a text are null, the bound TextView gets null text and
     * shows nothing.
     */
    data class Advantage(
        @DrawableRes val iconId: Int,
        @StringRes val titleId: Int?,
        @StringRes val descriptionId: Int?,
        val title: (() -> String)? = null,
        val description: (() -> String)? = null,

    )

    /**
     * An empty argument is replaced by the defaults, so this adapter can never be empty: passing
     * emptyList() still shows six rows.
     */
    val advantages = advantages.ifEmpty { listOf(
        Advantage(
            R.drawable.ic_templates_24dp,
            null,
            R.string.all_marketing_materials_are_branded_and_editable_etc,
            title = {
                getStringWithArgs(R.string.use_d_custom_marketing_materials, SupportContact.marketingMaterialCount)
            }
        ),
        Advantage(
            R.drawable.editor_ai_write,
            R.string.ai_text_creator_powered_by_chatgpt,
            R.string.create_everything_from_product_descriptions_to_etc
        ),
        Advantage(
            R.drawable.ic_autocreate_24dp,
            R.string.create_in_seconds_with_no_skills_required,
            R.string.use_smart_design_automation_to_etc
        ),
        Advantage(
            R.drawable.ic_images_24dp,
            null,
            null,
            title = {
                getStringRes(
                    if (hasPremiumStock()) R.string.access_the_worlds_largest_stock_library
                    else R.string.use_millions_of_stock_images
                )
            },
            description = {
                if (hasPremiumStock())
                    getStringWithArgs(
                        R.string.unlock_unlimited_access_to_d1_million_shutterstock_images_and_d2_million_videos_etc,
                        max(1, stockImageMillions(true)),
                        SupportContact.stockVideoMillions
                    )
                else
                    getStringRes(R.string.unlimited_access_to_millions_of_professional_partner_stock_images)
            }
        ),
        Advantage(
            R.drawable.ic_group_add_24dp,
            null,
            R.string.get_more_done_in_less_time_etc,
            title = {
                getQuantityStringWithArgs(R.plurals.p_invite_d_team_members_and_collaborate, SupportContact.teamMemberCount)
            }
        ),
        Advantage(
            R.drawable.ic_schedule_24dp,
            R.string.go_viral_with_social_post_scheduler,
            R.string.set_your_ads_and_scial_content_to_auto_post_etc
        ),
    ) }

    /**
     * The view lookups are delegated through bind, which keeps row fields tied to the ids in
     * item_business_advantage.
     */
    class BusinessOnboardingAdvantagesViewHolder(v: View): RecyclerView.ViewHolder(v) {
        private val iconView: ImageView by bind(R.id.ivIcon)
        private val titleView: TextView by bind(R.id.tvTitle)
        private val descriptionView: TextView by bind(R.id.tvDescription)

        /**
         * A resource id takes precedence over its lambda. For example, the scheduler entry sets
         * both ids, so no lambda runs for it. The stock entry has null ids, so both of its lambdas
         * run and check hasPremiumStock() on each bind.
         */
        fun bind(advantage: Advantage) {
            iconView.setImageResource(advantage.iconId)
            if (advantage.titleId != null)
                titleView.setText(advantage.titleId)
            else
                titleView.text = advantage.title?.invoke()

            if (advantage.descriptionId != null)
                descriptionView.setText(advantage.descriptionId)
            else
                descriptionView.text = advantage.description?.invoke()
        }
    }

    override fun getItemCount() = advantages.size

    /**
     * Positions index straight into the advantages list, whose size getItemCount reports.
     */
    override fun onBindViewHolder(holder: BusinessOnboardingAdvantagesViewHolder, position: Int) =
        holder.bind(advantages[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BusinessOnboardingAdvantagesViewHolder(parent.inflate(R.layout.item_business_advantage))
}
