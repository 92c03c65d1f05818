/*
 * Edits an existing digital business card and reports a save back to the screen that opened it. On
 * first creation, onCreate copies the card from the intent into DigitalCardViewModel and
 * QrViewModel, then shows the edit screen. setupViews puts a centered title in the toolbar and
 * starts listening for view-model events. Tapping the toolbar save button sends the card's id and
 * version, plus QR settings from QrViewModel, to updateCard. The resulting events either finish
 * the activity with a refresh result, keep it open, or report an error.
 */
package com.dorderio.app.activity.businesscard

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import com.dorderio.app.Screen
import com.dorderio.app.model.DigitalCard
import com.dorderio.app.utilities.support
import com.dorderio.app.viewmodel.businesscard.CardCreationResult
import com.dorderio.app.viewmodel.businesscard.DigitalCardViewModel
import com.dorderio.app.viewmodel.qrcode.QrViewModel
import com.dorderio.businesscards.R
import com.dorderio.core.activity.launchFlowOnStarted
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.hexToColorRRGGBBAA
import com.dorderio.core.base.textColorPrimary
import com.dorderio.core.util.showToastOnUiThread
import com.dorderio.core.view.TextView
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.flow.collectLatest

@AndroidEntryPoint
class CardEditorActivity : Hilt_CardEditorActivity() {

    val cardViewModel by viewModels<DigitalCardViewModel>()
    val qrViewModel by viewModels<QrViewModel>()

    override val menuResId: Int
        get() = R.menu.save

    override fun setupViews(savedInstanceState: Bundle?) {
        val cardDetailsTitle = TextView(this).apply {
            text = R.string.edit.getStringRes()
            textSize = 16f
            setTextColor(textColorPrimary)
            typeface = ResourcesCompat.getFont(context, R.font.nunito_medium)
            gravity = Gravity.CENTER
            layoutParams = Toolbar.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
        }

        // The title is cleared so that only the added centered TextView shows in the toolbar.
        toolbar?.apply {
            title = ""
            addView(cardDetailsTitle)
        }
        observeViewModel()
    }

    fun observeViewModel() {
        launchFlowOnStarted {
            // collectLatest drops the handling of an earlier event if a newer one arrives first.
            cardViewModel.events.collectLatest { state ->
                when (state) {
                    is CardCreationResult.ErrorState -> {
                        // Errors that point the user to the support address open the support flow instead of a toast
                        if (state.message.contains(R.string.support_at_app_com.getStringRes())) {
                            support(state.error)
                        } else {
                            showToastOnUiThread(state.message)
                        }
                    }
                    CardCreationResult.SuccessState -> {
                        setRefreshResult()
                        finish()
                    }
                    is CardCreationResult.SlugSuccessState -> {
                        // A slug update sets the refresh result but keeps the editor open, so the
                        // caller still reloads if the user leaves later with back.
                        setRefreshResult()
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * RESULT_OK with argRefresh set to true tells the launching screen that the card changed.
     */
    fun setRefreshResult() {
        setResult(RESULT_OK, Intent().apply {
            putExtra("argRefresh", true)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is skipped on recreation, so view-model state, which outlives configuration
        // changes, is not overwritten again from the intent.
        if (savedInstanceState == null) {
            intent?.getParcelableExtra<DigitalCard>("argCardDetails")?.let { card ->
                cardViewModel.card = card
                qrViewModel.fillFromDigitalCard(card)
            }
            showScreen(Screen.EDIT_CARD)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        menu.findItem(R.id.save)?.actionView?.findViewById<View>(R.id.btnSave)?.let {
            (it as? Button)?.setOnClickListener {
                // If no card was passed in the intent, the card is null and tapping save does
                // nothing.
                cardViewModel.card?.apply {
                    // The background color falls back in order: the custom QR color, then the
                    // nullable accentColor hex converted by hexToColorRRGGBBAA, then accentColor
                    // for this activity.
                    cardViewModel.updateCard(
                        applicationContext, id, version, qrViewModel,
                        qrViewModel.uiState.value.customBackgroundColor ?: accentColor?.hexToColorRRGGBBAA()
                        ?: accentColor(this@CardEditorActivity),
                        qrViewModel.uiState.value.uploadLogoInQr
                    )
                }
            }
        }
        // Returning true makes the save menu show.
        return true
    }
}
