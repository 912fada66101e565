/*
 * Registers Koin singletons that bind each core repository or client interface to its data-layer
 * implementation. Each one resolves its HTTP client and base URL from qualified definitions in the
 * Koin graph.
 */
package com.solsario.shared.data.di

import com.solsario.shared.core.config.AppConfig
import com.solsario.shared.core.repository.BackendAdviceClient
import com.solsario.shared.core.repository.CoachingRepository
import com.solsario.shared.core.repository.DesktopUpdateRepository
import com.solsario.shared.core.repository.LiveClientRepository
import com.solsario.shared.core.repository.MatchSessionClient
import com.solsario.shared.core.repository.PatchBulletinRepository
import com.solsario.shared.data.client.BackendAdviceClientImpl
import com.solsario.shared.data.client.MatchSessionClientImpl
import com.solsario.shared.data.repository.CoachingRepositoryImpl
import com.solsario.shared.data.repository.LiveClientRepositoryImpl
import com.solsario.shared.data.repository.PatchBulletinRepositoryImpl
import com.solsario.shared.data.update.DesktopUpdateRepositoryImpl
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Every binding is a single, so Koin builds each implementation on first request and reuses that
 * instance. A missing qualified dependency surfaces only when that binding is first resolved.
 */
val dataModule = module {
    single<LiveClientRepository> {
        // Only this binding uses the client qualified RiotClient; every other binding shares
        // BackendClient.
        LiveClientRepositoryImpl(httpClient = get(named("RiotClient")))
    }
    single<PatchBulletinRepository> {
        PatchBulletinRepositoryImpl(
            httpClient = get(named("BackendClient")),
            bulletinUrl = "${get<AppConfig>().ddragonBaseUrl}/api/versions.json",
        )
    }
    single<BackendAdviceClient> {
        BackendAdviceClientImpl(
            httpClient = get(named("BackendClient")),
            backendBaseUrl = get(named("backendBaseUrl")),
        )
    }
    single<MatchSessionClient> {
        MatchSessionClientImpl(
            httpClient = get(named("BackendClient")),
            backendBaseUrl = get(named("backendBaseUrl")),
        )
    }
    single<CoachingRepository> {
        CoachingRepositoryImpl(
            httpClient = get(named("BackendClient")),
            backendBaseUrl = get(named("backendBaseUrl")),
        )
    }
    single<DesktopUpdateRepository> {
        DesktopUpdateRepositoryImpl(
            httpClient = get(named("BackendClient")),
            backendBaseUrl = get(named("backendBaseUrl")),
        )
    }
}
