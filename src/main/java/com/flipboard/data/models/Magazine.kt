package com.flipboard.data.models

/** The magazine the picker lists, under its data-model name. */
typealias Magazine = flipboard.service.Magazine
