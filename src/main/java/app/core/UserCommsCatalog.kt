/*
 * Builds a fixed catalog of in-app user communications (a dialog, tooltips, full-screen edu sheets
 * and a snackbar) keyed by id, with text resolved through the given Context. It also looks up the
 * drawables for the edu items that have pages. Several items point at one another by id through
 * SEQUENCE actions, and each image list lines up with the pages of the matching item.
 */
package app.core

import android.content.Context
import flipboard.gui.UserCommsHint.Orientation
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsPage
import flipboard.model.UserCommsType
import res.DrawableRes
import res.StringRes

/**
 * Holds no state: every call to createUserComms builds a new map, so the strings come from
 * whatever resources the passed Context resolves at that moment.
 */
internal object UserCommsCatalog {
	/**
	 * Each map key repeats the item's own id as the first constructor argument, and every page
	 * repeats that id too. Items are built with positional arguments. The trailing named
	 * pageAlignment argument gives the tooltips a vertical alignment, while the snackbar item
	 * passes its extra values and orientation positionally instead.
	 */
	fun createUserComms(context: Context): Map<String, UserCommsItem> {
		// SEQUENCE actions name the next item by its key. add_magazine_to_home leads to
		// topic_added_to_home_check_it_out, then to topic_added_to_home_tip, then to
		// topic_added_personalize_tip, which has no action. When renaming a key, update every
		// action target that names it so the sequence ids still match.
		return mapOf(
			"add_magazine_to_home" to UserCommsItem(
				"add_magazine_to_home",
				UserCommsType.DIALOG,
				context.getString(StringRes.card_add_magazine_title_check_it_out),
				context.getString(StringRes.card_add_magazine_text_check_it_out),
				UserCommsDisplayType.SLIDE_UP_SHEET,
				context.getString(StringRes.generic_sckit_top_bar_publication_add_button_title),
				context.getString(StringRes.card_add_magazine_second_button_title),
				UserCommsAction(
					UserCommsActionType.SEQUENCE,
					"topic_added_to_home_check_it_out"
				),
				null,
			),
			"follow_tab_tip_id" to UserCommsItem(
				"follow_tab_tip_id",
				UserCommsType.TOOLTIP,
				context.getString(StringRes.card_follow_tab_title_check_it_out),
				null,
				UserCommsDisplayType.HINT,
				null,
				null,
				null,
				null,
				pageAlignment = Orientation.VERTICAL,
			),
			"onboarding_share_interests_sheet" to UserCommsItem(
				"onboarding_share_interests_sheet",
				UserCommsType.EDU,
				context.getString(StringRes.onboarding_share_interests_first_title),
				context.getString(StringRes.onboarding_share_interests_first_text),
				UserCommsDisplayType.FULL_SCREEN,
				context.getString(StringRes.next),
				null,
				UserCommsAction(
					UserCommsActionType.CUSTOM,
					""
				),
				listOf(
					UserCommsPage(
						"onboarding_share_interests_sheet",
						context.getString(StringRes.onboarding_share_interests_first_title),
						null,
						context.getString(StringRes.onboarding_share_interests_first_text),
						null,
						null,
					),
				),
			),
			"onboarding_tune_personalization_sheet" to UserCommsItem(
				"onboarding_tune_personalization_sheet",
				UserCommsType.EDU,
				null,
				null,
				UserCommsDisplayType.FULL_SCREEN,
				context.getString(StringRes.next),
				null,
				null,
				listOf(
					UserCommsPage(
						"onboarding_tune_personalization_sheet",
						context.getString(StringRes.onboarding_personalization_percentages_title),
						null,
						context.getString(StringRes.onboarding_personalization_percentages_text),
						null,
						null,
					),
				),
			),
			"launch_group_magazines" to UserCommsItem(
				"launch_group_magazines",
				UserCommsType.EDU,
				null,
				null,
				UserCommsDisplayType.FULL_SCREEN,
				context.getString(StringRes.skip),
				null,
				null,
				listOf(
					UserCommsPage(
						"launch_group_magazines",
						context.getString(StringRes.edu_launch_group_magazine_1_title),
						null,
						context.getString(StringRes.edu_launch_group_magazine_1_text),
						null,
						null,
					),
					UserCommsPage(
						"launch_group_magazines",
						context.getString(StringRes.edu_launch_group_magazine_2_title),
						null,
						context.getString(StringRes.edu_launch_group_magazine_2_text),
						null,
						null,
					),
					UserCommsPage(
						"launch_group_magazines",
						context.getString(StringRes.edu_launch_group_magazine_3_title),
						null,
						context.getString(StringRes.edu_launch_group_magazine_3_text),
						null,
						null,
					),
				),
			),
			"personalize_for_you" to UserCommsItem(
				"personalize_for_you",
				UserCommsType.TOOLTIP,
				context.getString(StringRes.onboarding_watch_out_title),
				null,
				UserCommsDisplayType.HINT,
				context.getString(StringRes.generic_sckit_top_bar_get_started_button_title),
				context.getString(StringRes.generic_sckit_top_bar_get_started_button_title),
				UserCommsAction(
					UserCommsActionType.CUSTOM,
					"todo"
				),
				null,
				pageAlignment = Orientation.VERTICAL,
			),
			"search_more_topics_tooltip" to UserCommsItem(
				"search_more_topics_tooltip",
				UserCommsType.TOOLTIP,
				context.getString(StringRes.card_search_more_topic_title),
				null,
				UserCommsDisplayType.HINT,
				null,
				context.getString(StringRes.generic_sckit_top_bar_get_started_button_title),
				null,
				null,
				pageAlignment = Orientation.VERTICAL,
			),
			"topic_added_to_home_check_it_out" to UserCommsItem(
				"topic_added_to_home_check_it_out",
				UserCommsType.DIRECT_RESPONSE,
				context.getString(StringRes.card_topic_added_to_home_title_check_it_out),
				null,
				UserCommsDisplayType.SNACKBAR,
				context.getString(StringRes.card_topic_added_to_home_description_check_it_out),
				null,
				UserCommsAction(
					UserCommsActionType.SEQUENCE,
					"topic_added_to_home_tip"
				),
				null,
				5000,
				Orientation.VERTICAL,
			),
			"topic_added_to_home_tip" to UserCommsItem(
				"topic_added_to_home_tip",
				UserCommsType.TOOLTIP,
				context.getString(StringRes.card_topic_added_to_home_title_right),
				null,
				UserCommsDisplayType.HINT,
				context.getString(StringRes.generic_sckit_top_bar_get_started_button_title),
				context.getString(StringRes.generic_sckit_top_bar_get_started_button_title),
				UserCommsAction(
					UserCommsActionType.SEQUENCE,
					"topic_added_personalize_tip"
				),
				null,
				pageAlignment = Orientation.VERTICAL,
			),
			"topic_added_personalize_tip" to UserCommsItem(
				"topic_added_personalize_tip",
				UserCommsType.TOOLTIP,
				context.getString(StringRes.card_topic_added_to_home_title_left),
				null,
				UserCommsDisplayType.HINT,
				null,
				context.getString(StringRes.generic_sckit_top_bar_get_started_button_title),
				null,
				null,
				pageAlignment = Orientation.VERTICAL,
			),
		)
	}

	/**
	 * Returns drawables in page order for the edu items that have pages. launch_group_magazines
	 * gets three images, matching its three pages. Any other id, including the tooltip and dialog
	 * ids, gets an empty list, so a new page needs its image added here to match.
	 */
	fun getUserCommImageIds(userCommId: String): List<Int> = when (userCommId) {
		"onboarding_share_interests_sheet" -> listOf(
			DrawableRes.onboarding_share_interests,
		)
		"onboarding_tune_personalization_sheet" -> listOf(
			DrawableRes.onboarding_tune_personalization,
		)
		"launch_group_magazines" -> listOf(
			DrawableRes.edu_launch_group_magazine_1,
			DrawableRes.edu_launch_group_magazine_2,
			DrawableRes.edu_launch_group_magazine_3,
		)
		else -> emptyList()
	}
}
