package com.solsario.shared.core.di

import com.solsario.shared.core.engine.BuildPlanStore
import com.solsario.shared.core.engine.PreemptiveCache
import com.solsario.shared.core.engine.role.BotRuleEngine
import com.solsario.shared.core.engine.role.JungleRuleEngine
import com.solsario.shared.core.engine.role.MidRuleEngine
import com.solsario.shared.core.engine.role.RoleEngineSelector
import com.solsario.shared.core.engine.role.RoleRuleEngine
import com.solsario.shared.core.engine.role.SupportRuleEngine
import com.solsario.shared.core.engine.role.TopRuleEngine
import com.solsario.shared.core.i18n.AcronymTranslator
import com.solsario.shared.core.usecase.MatchMonitorUseCase
import com.solsario.shared.core.usecase.VoiceItemFilter
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Shared Koin module wiring the core rule engines, caches and use cases.
 */
val coreModule = module {
    // 1. i18n
    single { AcronymTranslator(get()) }

    // 2. Voice Filter
    single { VoiceItemFilter(get()) }

    // 3. Rule Engines
    factory<RoleRuleEngine>(named("jungleEngine")) { JungleRuleEngine(get(), get()) }
    factory<RoleRuleEngine>(named("midEngine")) { MidRuleEngine(get(), get()) }
    factory<RoleRuleEngine>(named("topEngine")) { TopRuleEngine(get(), get()) }
    factory<RoleRuleEngine>(named("botEngine")) { BotRuleEngine(get(), get()) }
    factory<RoleRuleEngine>(named("supportEngine")) { SupportRuleEngine(get(), get()) }

    // 4. Role Engine Selector
    single {
        RoleEngineSelector(
            mapOf(
                "JUNGLE" to get<RoleRuleEngine>(named("jungleEngine")),
                "MID" to get<RoleRuleEngine>(named("midEngine")),
                "TOP" to get<RoleRuleEngine>(named("topEngine")),
                "BOT" to get<RoleRuleEngine>(named("botEngine")),
                "SUPPORT" to get<RoleRuleEngine>(named("supportEngine"))
            )
        )
    }

    // 5. Core Components
    single { BuildPlanStore() }
    single { PreemptiveCache() }

    // 6. MatchMonitorUseCase factory
    factory {
        MatchMonitorUseCase(
            liveRepo = get(),
            patchRepo = get(),
            roleEngineSelector = get(),
            backendClient = get(),
            matchSessionClient = get(),
            voiceManager = get(),
            preemptiveCache = get(),
            languageConfig = get(),
            regionDetector = get(),
            coachingRepo = get(),
            acronymTranslator = get(),
            voiceItemFilter = get()
        )
    }
}
