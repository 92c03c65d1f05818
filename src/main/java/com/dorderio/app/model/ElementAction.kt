/*
 * Builds one editor action entry for an EditorElement: it derives the entry's title, drawable
 * resource and indicator color from its ElementActionType and from the element's state at
 * construction time. The three values are computed once by property initializers, in declaration
 * order, after `type` is set. computeTitle and computeIconRes are exhaustive mappings from the
 * type, with a few branches also reading element flags such as mute, autoPlay or the element type.
 * computeIndicatorColor returns the accent color when a setting differs from its default, an error
 * color when the text font is a fallback, the element's own color for the color actions, and 0
 * otherwise. If `type` or the element changes later, the compute methods must be called again and
 * their results assigned back, since nothing refreshes these properties.
 */
package com.dorderio.app.model

import android.content.Context
import android.graphics.Color
import com.dorderio.businesscards.R
import com.dorderio.core.base.accentColor
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.base.hexToColor
import com.dorderio.core.base.isLayoutRtl
import com.dorderio.core.base.resolveColor

/**
 * Holds the display data for one action. `context` is nullable and is used only for the indicator
 * color. `sameActionIndex` tells apart several actions of the same type on one element; it is used
 * only by VectorFillColor, both for its numbered title and to pick the vector shape whose color is
 * shown.
 */
class ElementAction(context: Context?, type: ElementActionType, val editorElement: EditorElement, val sameActionIndex: Int = 0) {
    /**
     * Declared before title, iconRes and indicatorColor because Kotlin runs property initializers
     * top to bottom, and all three compute methods read `type`; if this came later they would see
     * it uninitialized. Assigning a new type afterwards does not update the derived properties.
     */
    var type: ElementActionType = type

    /**
     * Snapshot of the title at construction; later changes to the element, such as toggling mute,
     * are not reflected until computeTitle is called again.
     */
    var title = computeTitle()
    /**
     * Snapshot of the drawable id; for Autoplay and Mute the drawable depends on flags read here,
     * so it can go stale the same way as the title.
     */
    var iconRes = computeIconRes()
    /**
     * An ARGB int; 0 has the same value as Color.TRANSPARENT, which is what most action types get.
     */
    var indicatorColor = computeIndicatorColor(context)
    /**
     * Starts empty, and nothing in this class adds to it.
     */
    var children: MutableList<ElementAction> = ArrayList()

    /**
     * Maps the type to a drawable resource id. The when is an expression with no else branch, so
     * the compiler requires an entry for every ElementActionType; adding a new type means adding a
     * line here and in computeTitle. Several types share one drawable; for example RotateAll and
     * RotateRight both use editor_rotate_right, and the page and part add, delete and duplicate
     * actions share the same three icons.
     */
    fun computeIconRes() = when (type) {
        ElementActionType.RotateAll -> R.drawable.editor_rotate_right
        ElementActionType.RotateLeft -> R.drawable.editor_rotate_left
        ElementActionType.RotateRight -> R.drawable.editor_rotate_right
        ElementActionType.RotateClear -> R.drawable.ic_close_24dp
        ElementActionType.BringToFront -> R.drawable.editor_bring_to_front
        ElementActionType.SendToBack -> R.drawable.editor_send_to_back
        ElementActionType.ManageLayers -> R.drawable.ic_edit_24dp
        ElementActionType.Layers -> R.drawable.editor_order_all
        ElementActionType.EditText -> R.drawable.editor_edit_text
        ElementActionType.AiImproveAll -> R.drawable.editor_ai_write
        ElementActionType.AiTranslate -> R.drawable.editor_ai_write
        ElementActionType.ReplaceText -> R.drawable.editor_replace_element
        ElementActionType.Delete -> R.drawable.editor_delete
        ElementActionType.Duplicate -> R.drawable.editor_duplicate
        ElementActionType.DisplayTime -> R.drawable.ic_access_time_24dp
        ElementActionType.Fade -> R.drawable.ic_fade_24dp
        ElementActionType.TextAlignmentLeft -> R.drawable.editor_text_align_left
        ElementActionType.TextAlignmentCenter -> R.drawable.editor_text_align_center
        ElementActionType.TextAlignmentRight -> R.drawable.editor_text_align_right
        ElementActionType.JustifyLeft -> R.drawable.editor_text_justify_left
        ElementActionType.JustifyCenter -> R.drawable.editor_text_justify_center
        ElementActionType.JustifyRight -> R.drawable.editor_text_justify_right
        ElementActionType.JustifyFull -> R.drawable.editor_text_justify_full
        ElementActionType.BulletPoints -> R.drawable.editor_bullet_points
        ElementActionType.FontSize -> R.drawable.editor_font_size
        ElementActionType.ParagraphSpacing -> R.drawable.editor_paragrph_spacing
        ElementActionType.LetterSpacing -> R.drawable.editor_letter_spacing
        ElementActionType.CharacterSpacing -> R.drawable.editor_character_spacing
        ElementActionType.LineSpacing -> R.drawable.editor_line_spacing
        ElementActionType.WordSpacing -> R.drawable.editor_word_spacing
        ElementActionType.Indent -> R.drawable.editor_indent
        ElementActionType.FlipAll -> R.drawable.editor_flip_horizontal
        ElementActionType.FlipHorizontal -> R.drawable.editor_flip_horizontal
        ElementActionType.FlipVertical -> R.drawable.editor_flip_vertical
        ElementActionType.Underline -> R.drawable.editor_underline
        ElementActionType.Bold -> R.drawable.editor_bold
        ElementActionType.Italic -> R.drawable.editor_italic
        ElementActionType.Crop -> R.drawable.editor_crop
        ElementActionType.AddLink -> R.drawable.editor_add_link
        ElementActionType.RemoveLink -> R.drawable.editor_add_link
        ElementActionType.Opacity -> R.drawable.editor_opacity
        ElementActionType.TextFont -> R.drawable.editor_text_font
        ElementActionType.Unlock -> R.drawable.editor_unlock
        ElementActionType.Lock -> R.drawable.editor_lock
        ElementActionType.Animate -> R.drawable.editor_animation
        ElementActionType.PageAnimation -> R.drawable.editor_animation
        ElementActionType.HighlightColor -> R.drawable.editor_highlighter
        ElementActionType.TextColor -> R.drawable.editor_fill_color
        ElementActionType.FillColor -> R.drawable.editor_fill_color
        ElementActionType.VectorFillColor -> R.drawable.editor_fill_color
        ElementActionType.StrokeColor -> R.drawable.editor_stroke_color
        ElementActionType.Stroke -> R.drawable.editor_stroke
        ElementActionType.LockImage -> R.drawable.editor_lock_image
        ElementActionType.Filters -> R.drawable.editor_filters
        ElementActionType.ConvertToImageBox -> R.drawable.editor_convert_to_image_box
        ElementActionType.SwapImage -> R.drawable.editor_swap_image
        ElementActionType.ReplaceImage -> R.drawable.editor_replace_image
        ElementActionType.ReplaceElement -> R.drawable.editor_replace_element
        ElementActionType.Group -> R.drawable.editor_group
        ElementActionType.Ungroup -> R.drawable.editor_ungroup
        ElementActionType.SpacingAll -> R.drawable.editor_spacing_all
        ElementActionType.LayerOrderAll -> R.drawable.editor_order_all
        ElementActionType.TextStyleAll -> R.drawable.editor_italic
        ElementActionType.TextAlignmentAll -> R.drawable.editor_text_align_left
        ElementActionType.LetterCaseAll -> R.drawable.editor_letter_case_all
        ElementActionType.Alignment -> R.drawable.editor_alignment
        ElementActionType.SendToTop -> R.drawable.editor_send_to_top
        ElementActionType.SendToBottom -> R.drawable.editor_send_to_bottom
        ElementActionType.UpperCase -> R.drawable.editor_upper_case
        ElementActionType.LowerCase -> R.drawable.editor_lower_case
        ElementActionType.UseAsBackground -> R.drawable.editor_use_as_background
        ElementActionType.RemoveBackground -> R.drawable.editor_remove_background
        ElementActionType.ReplaceAudio -> R.drawable.editor_replace_audio
        ElementActionType.ReplaceVideo -> R.drawable.editor_replace_video
        ElementActionType.ViewVideo -> R.drawable.editor_view_video
        // Only these two branches depend on element state: autoPlay true gives the "on" icon, and
        // mute true gives the volume-off icon. Both are read once, when this runs.
        ElementActionType.Autoplay -> if (editorElement.autoPlay) R.drawable.editor_autoplay_on else R.drawable.editor_autoplay_off
        ElementActionType.Mute -> if (editorElement.mute) R.drawable.editor_volume_off else R.drawable.editor_volume_on
        ElementActionType.MoveToNext -> R.drawable.editor_move_to_next
        ElementActionType.VideoControls -> R.drawable.editor_video_controls
        ElementActionType.Fullscreen -> R.drawable.editor_fullscreen
        ElementActionType.Loop -> R.drawable.editor_loop
        ElementActionType.PageAdd -> R.drawable.ic_queue_24dp
        ElementActionType.PageDelete -> R.drawable.ic_delete_24dp
        ElementActionType.PageDuplicate -> R.drawable.ic_content_copy_24dp
        ElementActionType.PageResize -> R.drawable.ic_photo_size_select_large_24dp
        ElementActionType.PageChangeTemplate -> R.drawable.ic_format_paint_24dp
        ElementActionType.PartAdd -> R.drawable.ic_queue_24dp
        ElementActionType.PartDelete -> R.drawable.ic_delete_24dp
        ElementActionType.PartDuplicate -> R.drawable.ic_content_copy_24dp
        ElementActionType.Speed -> R.drawable.ic_fast_forward_24dp
        ElementActionType.Cut -> R.drawable.ic_content_cut_24dp
        ElementActionType.Trim -> R.drawable.ic_space_bar_24dp
        ElementActionType.Reverse -> R.drawable.ic_fast_rewind_24dp
        ElementActionType.FitStretch -> R.drawable.ic_zoom_out_map_24dp
        ElementActionType.Duration -> R.drawable.ic_access_time_24dp
        ElementActionType.StartTime -> R.drawable.ic_access_time_24dp
        // Android never issues 0 as a resource id, so these text-rewriting actions carry no
        // drawable; code that loads iconRes has to handle the 0 case.
        ElementActionType.MakeTextLonger -> 0
        ElementActionType.MakeTextShorter -> 0
        ElementActionType.Rewrite -> 0
        ElementActionType.MakeTextFormal -> 0
        ElementActionType.MakeTextCatchy -> 0
        ElementActionType.MakeTextFun -> 0
        ElementActionType.MakeTextEtc -> 0
        ElementActionType.FixSpelling -> 0
        ElementActionType.FixGrammar -> 0
    }

    /**
     * Maps the type to its display string. Each branch picks a string resource and resolves it
     * through getStringRes, so no Context is passed here. Like computeIconRes, the when has no
     * else, so every type needs an entry. Three branches pick between two strings depending on the
     * element, and VectorFillColor formats an argument into its string.
     */
    fun computeTitle() = when (type) {
        ElementActionType.RotateAll -> R.string.action_rotate.getStringRes()
        ElementActionType.RotateLeft -> R.string.action_rotate_left.getStringRes()
        ElementActionType.RotateRight -> R.string.action_rotate_right.getStringRes()
        ElementActionType.RotateClear -> R.string.action_rotate_clear.getStringRes()
        ElementActionType.BringToFront -> R.string.action_bring_to_front.getStringRes()
        ElementActionType.SendToBack -> R.string.action_send_to_back.getStringRes()
        ElementActionType.ManageLayers -> R.string.manage.getStringRes()
        ElementActionType.Layers -> R.string.layers.getStringRes()
        ElementActionType.EditText -> R.string.action_edit_text.getStringRes()
        ElementActionType.AiImproveAll -> R.string.improve.getStringRes()
        ElementActionType.AiTranslate -> R.string.translate.getStringRes()
        ElementActionType.ReplaceText -> R.string.action_replace.getStringRes()
        ElementActionType.Delete -> R.string.action_delete.getStringRes()
        ElementActionType.Duplicate -> R.string.action_duplicate.getStringRes()
        ElementActionType.DisplayTime -> R.string.action_display_time.getStringRes()
        ElementActionType.Fade -> R.string.fade.getStringRes()
        ElementActionType.TextAlignmentLeft -> R.string.action_justify_left.getStringRes()
        ElementActionType.TextAlignmentCenter -> R.string.action_justify_center.getStringRes()
        ElementActionType.TextAlignmentRight -> R.string.action_justify_right.getStringRes()
        ElementActionType.JustifyLeft -> R.string.action_text_justified_left.getStringRes()
        ElementActionType.JustifyCenter -> R.string.action_text_justified_center.getStringRes()
        ElementActionType.JustifyRight -> R.string.action_text_justified_right.getStringRes()
        ElementActionType.JustifyFull -> R.string.action_justify_flush.getStringRes()
        ElementActionType.BulletPoints -> R.string.action_bullet_point.getStringRes()
        ElementActionType.FontSize -> R.string.action_font_size.getStringRes()
        ElementActionType.ParagraphSpacing -> R.string.action_paragraph_spacing.getStringRes()
        ElementActionType.LetterSpacing -> R.string.action_letter_spacing.getStringRes()
        ElementActionType.CharacterSpacing -> R.string.action_character_spacing.getStringRes()
        ElementActionType.LineSpacing -> R.string.action_line_spacing.getStringRes()
        ElementActionType.WordSpacing -> R.string.action_word_spacing.getStringRes()
        ElementActionType.Indent -> R.string.action_indent.getStringRes()
        ElementActionType.FlipAll -> R.string.action_flip.getStringRes()
        ElementActionType.FlipHorizontal -> R.string.action_flip_horizontal.getStringRes()
        ElementActionType.FlipVertical -> R.string.action_flip_vertical.getStringRes()
        ElementActionType.Underline -> R.string.action_underline.getStringRes()
        ElementActionType.Bold -> R.string.action_bold.getStringRes()
        ElementActionType.Italic -> R.string.action_italic.getStringRes()
        // Video parts and image-type elements get the crop title; every other element type gets
        // the reposition title. computeIndicatorColor applies the same type test to Crop.
        ElementActionType.Crop -> (if (editorElement.type == ElementType.videoPart || editorElement.type.isImage) R.string.action_crop else R.string.action_reposition).getStringRes()
        ElementActionType.AddLink -> R.string.action_add_link.getStringRes()
        ElementActionType.RemoveLink -> R.string.action_remove_link.getStringRes()
        ElementActionType.Opacity -> R.string.action_opacity.getStringRes()
        ElementActionType.TextFont -> R.string.action_font.getStringRes()
        ElementActionType.Unlock -> R.string.action_unlock.getStringRes()
        ElementActionType.Lock -> R.string.action_lock.getStringRes()
        ElementActionType.Animate -> R.string.animations.getStringRes()
        ElementActionType.HighlightColor -> R.string.action_highlight_color.getStringRes()
        ElementActionType.TextColor -> R.string.action_text_color.getStringRes()
        ElementActionType.FillColor -> R.string.action_fill_color.getStringRes()
        // The zero-based index is shown one-based: sameActionIndex 0 passes 1 and sameActionIndex
        // 2 passes 3, so a row of shape color actions gets consecutive numbers.
        ElementActionType.VectorFillColor -> R.string.action_color_d.getStringWithArgs(sameActionIndex + 1)
        ElementActionType.StrokeColor -> R.string.action_stroke_color.getStringRes()
        ElementActionType.Stroke -> R.string.action_stroke.getStringRes()
        ElementActionType.LockImage -> R.string.action_lock_image.getStringRes()
        ElementActionType.Filters -> R.string.action_filters.getStringRes()
        ElementActionType.ConvertToImageBox -> R.string.action_convert_to_image_box.getStringRes()
        ElementActionType.SwapImage -> R.string.action_swap_places.getStringRes()
        ElementActionType.ReplaceImage -> R.string.replace_image.getStringRes()
        ElementActionType.ReplaceElement -> R.string.action_replace.getStringRes()
        ElementActionType.Group -> R.string.action_group.getStringRes()
        ElementActionType.Ungroup -> R.string.action_ungroup.getStringRes()
        ElementActionType.SpacingAll -> R.string.action_spacing.getStringRes()
        ElementActionType.LayerOrderAll -> R.string.action_layer_order.getStringRes()
        ElementActionType.TextStyleAll -> R.string.action_text_style.getStringRes()
        ElementActionType.TextAlignmentAll -> R.string.action_text_alignment.getStringRes()
        ElementActionType.LetterCaseAll -> R.string.action_letter_case.getStringRes()
        ElementActionType.Alignment -> R.string.action_align.getStringRes()
        ElementActionType.SendToTop -> R.string.action_send_to_top.getStringRes()
        ElementActionType.SendToBottom -> R.string.action_send_to_bottom.getStringRes()
        ElementActionType.UpperCase -> R.string.action_upper_case.getStringRes()
        ElementActionType.LowerCase -> R.string.action_lower_case.getStringRes()
        ElementActionType.UseAsBackground -> R.string.action_use_as_background.getStringRes()
        // Logos and icons get one removal title and all other element types get the image variant;
        // the indicator for this action is the accent color in every case.
        ElementActionType.RemoveBackground -> (if (editorElement.type == ElementType.logo || editorElement.type == ElementType.icon) R.string.remove_background else R.string.remove_image_background).getStringRes()
        ElementActionType.ReplaceAudio -> R.string.action_replace_audio.getStringRes()
        ElementActionType.ReplaceVideo -> R.string.action_replace_video.getStringRes()
        ElementActionType.ViewVideo -> R.string.view_video.getStringRes()
        ElementActionType.Autoplay -> R.string.action_autoplay.getStringRes()
        // Picks the title from the current mute flag: mute true gives action_mute, otherwise
        // action_volume_on. The icon and the indicator also branch on the same flag.
        ElementActionType.Mute -> (if (editorElement.mute) R.string.action_mute else R.string.action_volume_on).getStringRes()
        ElementActionType.MoveToNext -> R.string.action_move_to_next.getStringRes()
        ElementActionType.VideoControls -> R.string.action_video_controls.getStringRes()
        ElementActionType.Fullscreen -> R.string.action_fullscreen.getStringRes()
        ElementActionType.Loop -> R.string.action_loop.getStringRes()
        ElementActionType.PageAdd -> R.string.add_page.getStringRes()
        ElementActionType.PageDelete -> R.string.action_delete.getStringRes()
        ElementActionType.PageDuplicate -> R.string.action_duplicate.getStringRes()
        ElementActionType.PageResize -> R.string.resize.getStringRes()
        ElementActionType.PageChangeTemplate -> R.string.change_template.getStringRes()
        ElementActionType.PageAnimation -> R.string.animations.getStringRes()
        ElementActionType.PartAdd -> R.string.insert_new.getStringRes()
        ElementActionType.PartDelete -> R.string.action_delete.getStringRes()
        ElementActionType.PartDuplicate -> R.string.action_duplicate.getStringRes()
        ElementActionType.Speed -> R.string.action_speed.getStringRes()
        ElementActionType.Cut -> R.string.action_cut.getStringRes()
        ElementActionType.Trim -> R.string.action_trim.getStringRes()
        ElementActionType.Reverse -> R.string.action_reverse.getStringRes()
        ElementActionType.FitStretch -> R.string.action_fit_stretch.getStringRes()

        ElementActionType.Duration -> R.string.duration.getStringRes()
        ElementActionType.StartTime -> R.string.action_start_time.getStringRes()
        ElementActionType.MakeTextLonger -> R.string.make_it_longer.getStringRes()
        ElementActionType.MakeTextShorter -> R.string.make_it_shorter.getStringRes()
        ElementActionType.Rewrite -> R.string.rewrite.getStringRes()
        ElementActionType.MakeTextFormal -> R.string.make_it_formal.getStringRes()
        ElementActionType.MakeTextCatchy -> R.string.make_it_catchy.getStringRes()
        ElementActionType.MakeTextFun -> R.string.make_it_fun.getStringRes()
        ElementActionType.MakeTextEtc -> R.string.make_it_etc.getStringRes()
        ElementActionType.FixSpelling -> R.string.fix_spelling.getStringRes()
        ElementActionType.FixGrammar -> R.string.fix_grammar.getStringRes()
    }

    /**
     * Returns the color for the action's state indicator. Each branch either returns early or
     * falls through to the final `return 0`, so a branch with an empty body, or one whose
     * condition fails, gives 0. Context is passed straight to accentColor and resolveColor and is
     * not checked here.
     */
    fun computeIndicatorColor(context: Context?): Int {
        // Read once for all text branches. When the element has no text settings, the safe-call
        // comparisons below yield false for equality checks, so those indicators stay at 0.
        val ts = editorElement.textSettings

        // Unlike the two mappings above, this when is a statement with an else branch, so new
        // types compile without an entry here and fall through to 0.
        when (type) {
            ElementActionType.TextAlignmentAll -> {
                // Highlighted whenever the text is not aligned to the layout's natural side
                if (ts?.alignment != (if (isLayoutRtl) TextSettings.Alignment.right else TextSettings.Alignment.left))
                    return context.accentColor
            }
            ElementActionType.RotateAll -> {
                return 0
            }
            ElementActionType.RotateLeft -> {
                return 0
            }
            ElementActionType.RotateRight -> {
                return 0
            }
            ElementActionType.RotateClear -> {
                // Exact float comparison: only a rotation of exactly 0f shows no indicator, and
                // any nonzero value, however small, gets the accent color.
                return if (editorElement.rotation == 0f)
                    0
                else
                    context.accentColor
            }
            ElementActionType.Layers -> {
                return 0
            }
            // Each of the single alignment and justify actions lights up only when its own
            // alignment value is current, so at most one of the seven is highlighted at a time.
            ElementActionType.TextAlignmentLeft -> {
                if (ts?.alignment == TextSettings.Alignment.left)
                    return context.accentColor
            }
            ElementActionType.TextAlignmentCenter -> {
                if (ts?.alignment == TextSettings.Alignment.center)
                    return context.accentColor
            }
            ElementActionType.TextAlignmentRight -> {
                if (ts?.alignment == TextSettings.Alignment.right)
                    return context.accentColor
            }
            ElementActionType.Alignment -> {
                return 0
            }
            ElementActionType.JustifyLeft -> {
                if (ts?.alignment == TextSettings.Alignment.justifiedLeft)
                    return context.accentColor
            }
            ElementActionType.JustifyCenter -> {
                if (ts?.alignment == TextSettings.Alignment.justifiedCenter)
                    return context.accentColor
            }
            ElementActionType.JustifyRight -> {
                if (ts?.alignment == TextSettings.Alignment.justifiedRight)
                    return context.accentColor
            }
            ElementActionType.JustifyFull -> {
                if (ts?.alignment == TextSettings.Alignment.justifiedFull)
                    return context.accentColor
            }
            // The `== true` is needed because `ts?.bulletPoints` is a nullable Boolean; a null ts
            // counts as off.
            ElementActionType.BulletPoints -> {
                if (ts?.bulletPoints == true)
                    return context.accentColor
            }
            ElementActionType.FontSize -> {
                return 0
            }
            ElementActionType.ParagraphSpacing -> {
                // Each spacing indicator lights only for a strictly positive value: 0f and
                // negative values both give 0. For example, a lineSpacing of -0.5f is not
                // highlighted.
                if (ts != null) {
                    if (ts.paragraphSpacing > 0f)
                        return context.accentColor
                }
            }
            ElementActionType.LetterSpacing -> {
                if (ts != null) {
                    if (ts.letterSpacing > 0f)
                        return context.accentColor
                }
            }
            ElementActionType.CharacterSpacing -> {
                if (ts != null) {
                    if (ts.characterSpacing > 0f)
                        return context.accentColor
                }
            }
            ElementActionType.LineSpacing -> {
                if (ts != null) {
                    if (ts.lineSpacing > 0f)
                        return context.accentColor
                }
            }
            ElementActionType.WordSpacing -> {
                if (ts != null) {
                    if (ts.wordSpacing > 0f)
                        return context.accentColor
                }
            }
            ElementActionType.SpacingAll -> {
                if (ts != null) {
                    // The combined spacing action is highlighted when any one of the five spacings
                    // is positive, matching the individual checks above.
                    if (ts.paragraphSpacing > 0f || ts.wordSpacing > 0f || ts.letterSpacing > 0f || ts.characterSpacing > 0f || ts.lineSpacing > 0f)
                        return context.accentColor
                }
            }
            ElementActionType.Indent -> {
                return 0
            }
            ElementActionType.FlipAll -> {
                // Lit when either flip flag is set; each single flip action checks only its own
                // flag.
                if (editorElement.flippedHorizontally || editorElement.flippedVertically)
                    return context.accentColor
            }
            ElementActionType.FlipHorizontal -> {
                if (editorElement.flippedHorizontally)
                    return context.accentColor
            }
            ElementActionType.FlipVertical -> {
                if (editorElement.flippedVertically)
                    return context.accentColor
            }
            ElementActionType.Bold -> {
                if (ts != null) {
                    if (ts.bold)
                        return context.accentColor
                }
            }
            ElementActionType.Italic -> {
                // The accent check comes first, so italic text in a fallback font shows the accent
                // color, not the error color. Only when italic is off and the font is a fallback
                // does the error color show.
                if (ts != null) {
                    if (ts.italic)
                        return context.accentColor
                }
                if (ts?.font?.isFallback == true)
                    return resolveColor(context, R.color.error)
            }
            ElementActionType.Underline -> {
                if (ts != null) {
                    if (ts.underline)
                        return context.accentColor
                }
                // Same order as Italic: underline on returns accent before the fallback-font error
                // is considered.
                if (ts?.font?.isFallback == true)
                    return resolveColor(context, R.color.error)
            }
            ElementActionType.TextStyleAll -> {
                if (ts != null) {
                    // Bullet points count toward the combined text-style indicator even though
                    // they also have their own BulletPoints action.
                    if (ts.underline || ts.italic || ts.bold || ts.bulletPoints)
                        return context.accentColor
                }
                // Reached only when none of the four styles is on, so the error color marks a
                // fallback font only in that case.
                if (ts?.font?.isFallback == true)
                    return resolveColor(context, R.color.error)
            }
            ElementActionType.LayerOrderAll -> {
                return 0
            }
            ElementActionType.LetterCaseAll -> {
                return 0
            }
            ElementActionType.UpperCase -> {
                return 0
            }
            ElementActionType.LowerCase -> {
                return 0
            }
            ElementActionType.AiImproveAll -> {
                // Always highlighted, whatever the element's state.
                return context.accentColor
            }
            ElementActionType.AiTranslate -> {
                return 0
            }
            ElementActionType.TextFont -> {
                // Without a fallback font this branch falls through to 0; it never returns the
                // accent color.
                if (ts?.font?.isFallback == true)
                    return resolveColor(context, R.color.error)
            }
            ElementActionType.TextColor -> {
                // Shows the element's fillColor itself, not an on/off state. When hexToColor
                // yields null, the result is Color.TRANSPARENT.
                return editorElement.fillColor.hexToColor() ?: Color.TRANSPARENT
            }
            ElementActionType.HighlightColor -> {
                return 0
            }
            ElementActionType.Opacity -> {
                // Fully opaque elements (1f) show nothing, and any lower opacity gets the accent
                // color.
                if (editorElement.opacity < 1f)
                    return context.accentColor
            }
            ElementActionType.AddLink -> {
                return 0
            }
            ElementActionType.RemoveLink -> {
                return 0
            }
            ElementActionType.Crop -> {
                // Only video parts and image types can show a crop indicator, and only once a
                // cropArea is set; for other types, where the title reads as reposition, this
                // branch falls through to 0.
                if (editorElement.type == ElementType.videoPart || editorElement.type.isImage) {
                    if (editorElement.cropArea != null) {
                        return context.accentColor
                    }
                }
            }
            // Empty branches like this one give 0 through the final return.
            ElementActionType.ViewVideo -> {

            }
            ElementActionType.Animate -> {
                // Lit when any animation is set, with no check on its content.
                if (editorElement.animation != null)
                    return context.accentColor
            }
            ElementActionType.PageAnimation -> {

            }
            ElementActionType.Autoplay -> {
                if (editorElement.autoPlay)
                    return context.accentColor
            }
            ElementActionType.Mute -> {
                // Reversed compared with the other toggles: a muted element shows 0, and an
                // unmuted one shows the accent color.
                if (editorElement.mute)
                    return 0
                return context.accentColor
            }
            ElementActionType.MoveToNext -> {
                if (editorElement.moveToNext)
                    return context.accentColor
            }
            ElementActionType.VideoControls -> {
                if (editorElement.videoControls)
                    return context.accentColor
            }
            ElementActionType.Fullscreen -> {
                if (editorElement.fullscreen)
                    return context.accentColor
            }
            ElementActionType.Loop -> {
                if (editorElement.loop)
                    return context.accentColor
            }
            ElementActionType.PageAdd -> {
                return 0
            }
            ElementActionType.PageDelete -> {
                return 0
            }
            ElementActionType.PageDuplicate -> {
                return 0
            }
            ElementActionType.PageResize -> {
                return 0
            }
            ElementActionType.PageChangeTemplate -> {
                return 0
            }
            ElementActionType.PartAdd -> {
                return 0
            }
            ElementActionType.PartDelete -> {
                return 0
            }
            ElementActionType.PartDuplicate -> {
                return 0
            }
            ElementActionType.FillColor -> {
                // Same as TextColor: both read editorElement.fillColor and fall back to
                // Color.TRANSPARENT when hexToColor yields null.
                return editorElement.fillColor.hexToColor() ?: Color.TRANSPARENT
            }
            ElementActionType.VectorFillColor -> {
                // Image shapes are matched by id, other shapes by position
                return (if (editorElement.type.isImage)
                    editorElement.vectorShapes?.firstOrNull { it.fillColor != null && it.id == sameActionIndex.toString() }?.fillColor
                else
                    editorElement.vectorShapes?.get(sameActionIndex)?.fillColor
                        ).hexToColor() ?: Color.TRANSPARENT
            }
            ElementActionType.Delete -> {
                return 0
            }
            ElementActionType.Duplicate -> {
                return 0
            }
            ElementActionType.Group -> {
                return 0
            }
            ElementActionType.Ungroup -> {
                return 0
            }
            ElementActionType.LockImage -> {
                // Both outcomes return here, so this branch never reaches the final return.
                if (editorElement.imageLocked)
                    return context.accentColor

                return 0
            }
            ElementActionType.Filters -> {
                return 0
            }
            ElementActionType.ConvertToImageBox -> {
                return 0
            }
            ElementActionType.SwapImage -> {
                return 0
            }
            ElementActionType.ReplaceImage -> {
                return 0
            }
            ElementActionType.ReplaceElement -> {

            }
            ElementActionType.SendToBack -> {

            }
            ElementActionType.BringToFront -> {

            }
            ElementActionType.StrokeColor -> {
                // Shows the element's strokeColor, with Color.TRANSPARENT when it yields no color.
                return editorElement.strokeColor.hexToColor() ?: Color.TRANSPARENT
            }
            ElementActionType.Stroke -> {
                // A null strokeWidth counts as 0f, so no stroke and a zero stroke both give
                // Color.TRANSPARENT, which is the same int as 0.
                if ((editorElement.strokeWidth ?: 0f) > 0f)
                    return context.accentColor

                return Color.TRANSPARENT
            }
            ElementActionType.EditText -> {

            }
            ElementActionType.ReplaceText -> {
                return 0
            }
            ElementActionType.Fade -> {
                // Strict check: a fadeTime of 0L shows nothing, and any positive fade shows the
                // accent color.
                if (editorElement.fadeTime > 0L)
                    return context.accentColor
            }
            ElementActionType.DisplayTime -> {

            }
            ElementActionType.Lock -> {

            }
            ElementActionType.Unlock -> {
                return 0
            }
            ElementActionType.ManageLayers -> {

            }
            ElementActionType.ReplaceAudio -> {

            }
            ElementActionType.ReplaceVideo -> {

            }
            ElementActionType.UseAsBackground -> {
                return 0
            }
            ElementActionType.RemoveBackground -> {
                // Always highlighted, whatever the element type or its background.
                return context.accentColor
            }
            ElementActionType.Speed -> {
                // Exact float comparison against 1f: speed 0.5f or 2f gives the accent color, and
                // only exactly 1f gives 0.
                if (editorElement.speed != 1f)
                    return context.accentColor
            }
            ElementActionType.Cut -> {
                if (editorElement.cut)
                    return context.accentColor
            }
            ElementActionType.Trim -> {
                // Both bounds must be set; a trim with only a start or only an end time is not
                // highlighted.
                if (editorElement.startTime != null && editorElement.endTime != null)
                    return context.accentColor
            }
            ElementActionType.Reverse -> {
                if (editorElement.reverse)
                    return context.accentColor
            }
            ElementActionType.FitStretch -> {
                if (editorElement.fitStretch)
                    return context.accentColor
            }

            ElementActionType.StartTime -> {
                // A null positionTime counts as 0L, so only a positive start time gives the accent
                // color.
                if ((editorElement.positionTime ?: 0L) > 0)
                    return context.accentColor
            }
            else -> {
            }
        }

        // Shared result for every branch that did not return early, including the else branch and
        // the empty ones.
        return 0
    }

}
