/*
 * Registers core dependencies in Koin so that the match-monitoring use case can be built from one
 * graph. Five role rule engines are declared as factories under named qualifiers and gathered into
 * one singleton RoleEngineSelector, keyed by role name. BuildPlanStore, RecentTopicsTracker,
 * PreemptiveCache, AcronymTranslator and VoiceItemFilter are singletons, so every engine and use
 * case instance works on the same objects. Each get call is resolved only when its holder is first
 * created, so the modules that supply StringsProvider, the repositories, the clients,
 * VoiceManager, LanguageConfig and RiotRegionDetector must be loaded into the same Koin
 * application.
 */
package com.solsario.shared.core.di

import com.solsario.shared.core.config.LanguageConfig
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
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.core.region.RiotRegionDetector
import com.solsario.shared.core.repository.BackendAdviceClient
import com.solsario.shared.core.repository.CoachingRepository
import com.solsario.shared.core.repository.LiveClientRepository
import com.solsario.shared.core.repository.MatchSessionClient
import com.solsario.shared.core.repository.PatchBulletinRepository
import com.solsario.shared.core.usecase.MatchMonitorUseCase
import com.solsario.shared.core.usecase.RecentTopicsTracker
import com.solsario.shared.core.usecase.VoiceItemFilter
import com.solsario.shared.core.voice.VoiceManager
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Módulo Koin con las dependencias de capa core (motor y casos de uso).
 */
val coreModule: Module = module {

    // Selector y engines conductuales (uno por rol)
    single {
        // The selector is a singleton, so the five engine factories run only once, when it is
        // first resolved. Its map then keeps those instances for the application's lifetime, keyed
        // by the upper-case strings JUNGLE, MID, TOP, BOT and SUPPORT. Each qualifier name here
        // must exactly match one declared below, or resolution fails.
        RoleEngineSelector(
            engines = mapOf(
                "JUNGLE" to get<RoleRuleEngine>(org.koin.core.qualifier.named("jungleEngine")),
                "MID" to get<RoleRuleEngine>(org.koin.core.qualifier.named("midEngine")),
                "TOP" to get<RoleRuleEngine>(org.koin.core.qualifier.named("topEngine")),
                "BOT" to get<RoleRuleEngine>(org.koin.core.qualifier.named("botEngine")),
                "SUPPORT" to get<RoleRuleEngine>(org.koin.core.qualifier.named("supportEngine"))
            )
        )
    }

    // This is a factory, so a direct request for this qualifier builds a new engine, separate from
    // the one held inside the selector. Both engines still receive the same singleton
    // BuildPlanStore and RecentTopicsTracker.
    factory<RoleRuleEngine>(org.koin.core.qualifier.named("jungleEngine")) {
        JungleRuleEngine(get<StringsProvider>(), get<BuildPlanStore>(), get<RecentTopicsTracker>())
    }
    factory<RoleRuleEngine>(org.koin.core.qualifier.named("midEngine")) {
        MidRuleEngine(get<StringsProvider>(), get<BuildPlanStore>(), get<RecentTopicsTracker>())
    }
    factory<RoleRuleEngine>(org.koin.core.qualifier.named("topEngine")) {
        TopRuleEngine(get<StringsProvider>(), get<BuildPlanStore>(), get<RecentTopicsTracker>())
    }
    factory<RoleRuleEngine>(org.koin.core.qualifier.named("botEngine")) {
        BotRuleEngine(get<StringsProvider>(), get<BuildPlanStore>(), get<RecentTopicsTracker>())
    }
    factory<RoleRuleEngine>(org.koin.core.qualifier.named("supportEngine")) {
        SupportRuleEngine(get<StringsProvider>(), get<BuildPlanStore>(), get<RecentTopicsTracker>())
    }

    // BuildPlan store: compartido por los engines.
    single { BuildPlanStore() }

    // Memoria de tópicos recientes, compartida por el MatchMonitorUseCase
    // y por cada RoleRuleEngine.
    single { RecentTopicsTracker() }

    // Cache preemptivo de advice.
    single { PreemptiveCache() }

    // Traductor de acrónimos.
    single { AcronymTranslator(get<StringsProvider>()) }

    // Filtro de voz
    single { VoiceItemFilter(get<StringsProvider>()) }

    factory {
        // This is a factory, so each injection gets a new use case. Its selector, cache, tracker
        // and filters are the shared singletons, so any topics it records in RecentTopicsTracker
        // are seen by the engines as well.
        MatchMonitorUseCase(
            liveClientRepository = get<LiveClientRepository>(),
            patchBulletinRepository = get<PatchBulletinRepository>(),
            engineSelector = get<RoleEngineSelector>(),
            backendAdviceClient = get<BackendAdviceClient>(),
            matchSessionClient = get<MatchSessionClient>(),
            voiceManager = get<VoiceManager>(),
            preemptiveCache = get<PreemptiveCache>(),
            languageConfig = get<LanguageConfig>(),
            regionDetector = get<RiotRegionDetector>(),
            coachingRepository = get<CoachingRepository>(),
            acronymTranslator = get<AcronymTranslator>(),
            voiceItemFilter = get<VoiceItemFilter>(),
            recentTopicsTracker = get<RecentTopicsTracker>()
        )
    }
}
