/*
 * Provides a shared top-level logger named "paginator".
 */
package flipboard.gui.section

import flipboard.util.Log

val paginatorLog = Log.getLogger("paginator")
