/*
 * Hosts a Compose row of four item actions (like, comment, flip, share) inside a classic Android
 * view. The view holds the click handler, the per-action states and two layout flags as Compose
 * state, and its Content draws drawCoreActionsBar under AppTheme. That places like and comment on
 * the left and flip and share on the right, unless centring is asked for. Each button pairs a
 * fixed config (label, icons, count visibility, animation) with its live state (count, enabled,
 * selected, long press). A click reports the action type and a flag that is true only for a long
 * press.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import res.DrawableRes
import res.StringRes
import theme.AppTheme
import theme.ColorRes
import uikit.UnitConversions
import util.TextFormat

/**
 * Outside code writes the four properties below; because each is Compose state, a write recomposes
 * Content with the new values.
 */
class CoreActionsBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AbstractComposeView(context, attrs, defStyle) {
    /**
     * Compose state like the others, so a re-bound (recycled) bar hands the new handler to the
     * buttons at once instead of keeping the previous item's one.
     */
    var onCoreActionClick: ((CoreActionType, Boolean) -> Unit)? by mutableStateOf(null)
    /**
     * The delegate only observes the object being replaced as a whole; a change made inside it is
     * seen only if that field is itself observable.
     */
    var coreActionStates by mutableStateOf(CoreActionStates())
    /**
     * When true, the spacer between comment and flip is left out, so all four buttons sit together
     * in the centre.
     */
    var centerAllActions by mutableStateOf(false)
    /**
     * Picks the on-dark icon and text colour for every button, whatever the theme.
     */
    var backgroundAlwaysDark by mutableStateOf(false)

    @Composable
    override fun Content() {
        AppTheme {
            drawCoreActionsBar(
                coreActionStates = coreActionStates,
                centerAllActions = centerAllActions,
                backgroundAlwaysDark = backgroundAlwaysDark,
                onCoreActionClick = onCoreActionClick
            )
        }
    }
}

/**
 * Like supplies a selected icon; because tintSelectedIcon is false, that icon keeps its own colours when
 * selected.
 */
private val likeAction = CountBadgeConfig(CoreActionType.LIKE, StringRes.like, DrawableRes.ic_like, true,
    DrawableRes.ic_like_selected, tintSelectedIcon = false, isAnimated = true)
/**
 * Passes no selected icon or animation flag, so both take the config's defaults.
 */
private val commentAction = CountBadgeConfig(CoreActionType.COMMENT, StringRes.comment, DrawableRes.ic_comment)
/**
 * Animated, so a long press can reach the magazine flip when the state allows it.
 */
private val flipAction = CountBadgeConfig(CoreActionType.FLIP, StringRes.flip, DrawableRes.ic_flip,
    isAnimated = true
)
/**
 * ALWAYS_GONE drops the count text entirely, so share shows only its icon.
 */
private val shareAction = CountBadgeConfig(CoreActionType.SHARE, StringRes.share, DrawableRes.ic_share,
    countDisplay = CountBadgeConfig.VisibilityMode.ALWAYS_GONE
)

/**
 * Draws one action as a clickable rounded row of an icon plus an optional count. Example: like
 * with count 0 under INVISIBLE_IF_ZERO sets hideLabel. That makes the count fully transparent
 * while keeping its space, and it also turns off the long press.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun drawCoreActionButton(
    actionConfig: CountBadgeConfig,
    actionState: SectionUiState,
    backgroundAlwaysDark: Boolean,
    onCoreActionClick: ((coreActionType : CoreActionType, isTrigger : Boolean) -> Unit)? = null,
) {
    val count = actionState.count
    val hideLabel = (actionConfig.countDisplay == CountBadgeConfig.VisibilityMode.INVISIBLE_IF_ZERO) && (count == 0)
    // Clipping before the click modifier bounds the press ripple to the 4dp rounded shape.
    val shapeModifier = Modifier.clip(RoundedCornerShape(4.dp))
    // Long presses are reported only for animated actions with a visible count
    val animated = actionConfig.isAnimated && actionState.isLongPressEnabled && !hideLabel
    // combinedClickable is used only when a long press can happen; otherwise a plain clickable is
    // used. In both branches a null handler makes the click do nothing.
    val clickModifier = if (animated) {
        shapeModifier.combinedClickable(
            enabled = actionState.isEnabled,
            onLongClick = { onCoreActionClick?.invoke(actionConfig.type, true) },
            onClick = { onCoreActionClick?.invoke(actionConfig.type, false) },
        )
    } else {
        shapeModifier.clickable(enabled = actionState.isEnabled) {
            onCoreActionClick?.invoke(actionConfig.type, false)
        }
    }

    // Disabled buttons are drawn at half opacity; the enabled flag on the click modifier already
    // blocks their input.
    Row(
        modifier = clickModifier
            .alpha(if (actionState.isEnabled) 1f else 0.5f)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only configs that declare a selected state can show as selected, even when the state's
        // flag is set.
        val selected = actionConfig.hasSelectedState && actionState.isSelected
        val colorRes = if (backgroundAlwaysDark) ColorRes.icon_on_dark else ColorRes.icon_default
        // When selected and tintSelectedIcon is false, the tint is Color.Unspecified, so the selected
        // drawable keeps its own colours.
        Icon(
            painter = painterResource(if (selected) actionConfig.selectedIconRes else actionConfig.iconRes),
            contentDescription = stringResource(actionConfig.labelRes),
            tint = if (selected && !actionConfig.tintSelectedIcon) Color.Unspecified else colorResource(colorRes),
        )
        // Under INVISIBLE_IF_ZERO the fixed 48dp slot stays in place at zero, so buttons do not
        // shift when a count appears.
        if (actionConfig.countDisplay != CountBadgeConfig.VisibilityMode.ALWAYS_GONE) {
            Text(
                text = TextFormat.formatCount(count),
                modifier = Modifier.width(48.dp).padding(start = 8.dp)
                    .alpha(if (hideLabel) 0f else if (!actionState.isEnabled) 0.5f else 1f),
                color = colorResource(colorRes),
                fontSize = UnitConversions.dpToSp(12),
            )
        }
    }
}

/**
 * Draws the buttons in the fixed order like, comment, flip, share, each with its own state and the
 * shared handler.
 */
@Composable
 fun drawCoreActionsBar(
    coreActionStates: CoreActionStates,
    centerAllActions: Boolean = false,
    backgroundAlwaysDark: Boolean = false,
    onCoreActionClick: ((coreActionType : CoreActionType, isTrigger : Boolean) -> Unit)? = null,
)
{
    // Arrangement.Center only takes effect when centerAllActions is true; otherwise the weighted
    // spacer takes all the free width.
    Row(
        modifier = Modifier.fillMaxWidth().wrapContentHeight().padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        drawCoreActionButton(
            likeAction,
            coreActionStates.likeState,
            backgroundAlwaysDark,
            onCoreActionClick,

        )
        drawCoreActionButton(
            commentAction,
            coreActionStates.commentState,
            backgroundAlwaysDark,
            onCoreActionClick,

        )
        if (!centerAllActions) {
            Spacer(Modifier.weight(1f))
        }
        drawCoreActionButton(
            flipAction,
            coreActionStates.flipState,
            backgroundAlwaysDark,
            onCoreActionClick,

        )
        drawCoreActionButton(
            shareAction,
            coreActionStates.shareState,
            backgroundAlwaysDark,
            onCoreActionClick,

        )
    }
}
