package com.solsario.app.i18n

import com.solsario.shared.core.config.Language
import java.util.Locale

/** Maps this [Language] to a [Locale] via its locale tag. */
fun Language.toLocale(): Locale = Locale.forLanguageTag(localeTag)
