/*
 * Renders one lazy-list entry as a flat, full-width card whose body lists one MagazineRow per
 * magazine, in list order. MagazineListItemContent is the lazy item's content. It builds the card
 * and passes magazines, selectedIds, onClick and extra unchanged to MagazineListItemColumn through
 * a composableLambda. The column creates or reuses its layout node and sets the measure policy and
 * composition locals on it. It then emits each row, marked selected when the magazine's id is in
 * selectedIds. Both levels jump to their group end when the composer allows skipping and the
 * changed flags match.
 */
package app.elvinex

import app.theme.ColorIds
import com.flipboard.data.models.Magazine
import compose.foundation.layout.Arrangement
import compose.foundation.layout.ColumnScopeInstance
import compose.foundation.layout.columnMeasurePolicy
import compose.foundation.layout.fillMaxWidth
import compose.foundation.layout.padding
import compose.foundation.layout.wrapContentHeight
import compose.foundation.lazy.LazyItemScope
import compose.foundation.shape.RoundedCornerShape
import compose.material.Card
import compose.runtime.Applier
import compose.runtime.Composer
import compose.runtime.SkippableUpdater
import compose.runtime.Updater
import compose.runtime.internal.composableLambda
import compose.runtime.invalidApplier
import compose.runtime.isTraceInProgress
import compose.runtime.traceEventEnd
import compose.runtime.traceEventStart
import compose.ui.Alignment
import compose.ui.Modifier
import compose.ui.layout.materializerOf
import compose.ui.node.ComposeUiNode
import compose.ui.platform.LocalDensity
import compose.ui.platform.LocalLayoutDirection
import compose.ui.platform.LocalViewConfiguration
import compose.ui.res.colorResource
import compose.ui.unit.Dp
import kotlin.jvm.internal.Lambda

/**
 * Captures the inputs of the inner column; invoke uses them only to build that column's lambda.
 */
internal class MagazineListItemContent(
    private val magazines: List<Magazine>,
    private val selectedIds: List<String>,
    private val onClick: (Magazine) -> Unit,
    private val extra: Int
) : Lambda<Unit>(3), Function3<LazyItemScope, Composer, Int, Unit> {

    override fun invoke(content: LazyItemScope, composer: Composer, changed: Int) {
        // Skip when nothing relevant changed since the last composition
        if ((changed and 0x51) == 16 && composer.skipping) {
            // When skipped, nothing below runs, tracing included, and the card from the previous
            // pass stays as it was.
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1981038363, changed, -1,
                    "com.example.compose.ui.MagazineList.<anonymous>.<anonymous> (SelectMagazinesScreen.kt:390)"
                )
            }
            // Full width with height sized to the content; the inner column starts from the same
            // base modifier.
            val fillWidth = wrapContentHeight(fillMaxWidth(Modifier, 0.0f, 1, null), null, false, 3, null)
            // One value sets both the horizontal inset and the corner size passed to RoundedCornerShape, so
            // changing it changes both.
            val padding = 12f
            val modifier = padding(fillWidth, Dp(padding), 0.0f, 2, null)
            val elevation = Dp(0f)
            // composableLambda keeps a single content instance under its fixed key and refreshes
            // it with the new MagazineListItemColumn, so the card sees a stable content reference
            // holding the current list and selection.
            Card(
                modifier, RoundedCornerShape(Dp(padding)), colorResource(ColorIds.CARD_BACKGROUND, composer, 0), 0L, null, elevation,
                composableLambda(composer, 1034617186, true, MagazineListItemColumn(magazines, selectedIds, onClick, extra)),
                composer, 1769478, 24
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

/**
 * Lays out the card's body as a column stacked from the top and aligned to the start edge. The
 * node, its properties and the modifier are set up before any row, and everything is closed after
 * the last row.
 */
internal class MagazineListItemColumn(
    private val magazines: List<Magazine>,
    private val selectedIds: List<String>,
    private val onClick: (Magazine) -> Unit,
    private val extra: Int
) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1034617186, changed, -1,
                    "com.example.compose.ui.MagazineList.<anonymous>.<anonymous>.<anonymous> (SelectMagazinesScreen.kt:399)"
                )
            }
            val modifier = wrapContentHeight(fillMaxWidth(Modifier, 0.0f, 1, null), null, false, 3, null)
            // Column layout: measure policy, composition locals and layout node
            composer.startReplaceableGroup(-483455358)
            val measurePolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
            composer.startReplaceableGroup(-1323940314)
            // Read from the composition at this position and written onto the node by the updater
            // below, so a change in any of them reaches the layout.
            val density = composer.consume(LocalDensity)
            val layoutDirection = composer.consume(LocalLayoutDirection)
            val viewConfiguration = composer.consume(LocalViewConfiguration)
            val node = ComposeUiNode.Companion
            val factory = node.Constructor
            val skippable = materializerOf(modifier)
            if (composer.applier !is Applier) {
                invalidApplier()
            }
            composer.startReusableNode()
            // Only the inserting pass creates a node; later passes reuse the node already at this
            // position, keeping its state.
            if (composer.inserting) {
                composer.createNode(factory)
            } else {
                composer.useNode()
            }
            composer.disableReusing()
            val updater = Updater(composer)
            updater.set(measurePolicy, node.SetMeasurePolicy)
            updater.set(density, node.SetDensity)
            updater.set(layoutDirection, node.SetLayoutDirection)
            updater.set(viewConfiguration, node.SetViewConfiguration)
            composer.enableReusing()
            // The modifier is materialised against the node after its properties are set and
            // before the rows are emitted.
            skippable.invoke(SkippableUpdater(composer), composer, 0)
            composer.startReplaceableGroup(2058660585)
            composer.startReplaceableGroup(-1163856341)
            val columnScope = ColumnScopeInstance
            composer.startReplaceableGroup(547472716)
            // An empty list emits no rows and leaves this group empty. Each row's selected flag
            // comes from a linear contains over selectedIds, and duplicate magazines produce
            // duplicate rows in list order.
            magazines.forEach { magazine ->
                MagazineRow(
                    selectedIds.contains(magazine.id), magazine, false, onClick,
                    composer, (extra shr 9 and 0x1c00) or 0x40, 4
                )
            }
            // These five group ends balance the five group starts above, so any change on either side
            // must keep the counts equal.
            composer.endReplaceableGroup()
            composer.endReplaceableGroup()
            composer.endReplaceableGroup()
            // Closes the node opened by startReusableNode; the two ends that follow close the
            // groups opened before it.
            composer.endNode()
            composer.endReplaceableGroup()
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
