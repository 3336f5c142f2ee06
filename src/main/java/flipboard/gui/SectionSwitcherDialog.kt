package flipboard.gui

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog

/** The bottom sheet that holds the fast section switcher. */
class SectionSwitcherDialog(context: Context) : BottomSheetDialog(context)
