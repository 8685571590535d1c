/*
 * Wires the data layer into Koin as singletons: FirebaseAuth, the session provider, one Gson, an
 * OkHttpClient, the Retrofit ApiService and the repositories. Every call made through ApiService
 * passes through the client's interceptor, which can add the session's Authorization header. The
 * same Gson instance serves the Retrofit converter and any other component that asks for it.
 */
package play.me.hihello.app.di

import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import play.me.hihello.app.R
import play.me.hihello.app.data.api.ApiService
import play.me.hihello.app.data.provider.SessionDataProvider
import play.me.hihello.app.data.repository.AccountRepository
import play.me.hihello.app.data.repository.AuthRepository
import play.me.hihello.app.data.repository.CardRepository
import play.me.hihello.app.data.repository.ContactRepository
import play.me.hihello.app.data.repository.ExchangeRepository
import play.me.hihello.app.data.repository.FcmDataSource
import play.me.hihello.app.data.repository.ImageRepository
import play.me.hihello.app.data.repository.ScanRepository
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** A system property that, when set, stands in for the api_base_url setting (tests point it at their own server). */
const val API_BASE_URL_PROPERTY = "api.base.url"

/** The data layer: the sign-in service, the session, the server's API and the repositories. */
val dataModule = module {
    single { FirebaseAuth.getInstance() }
    single { SessionDataProvider(androidContext(), get()) }
    single { Gson() }
    single {
        val session: SessionDataProvider = get()
        OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            // A header already on the request wins, and the session's value is added only when
            // none is set. If that value is null, the original request is sent unchanged.
            val authorization = if (request.header("Authorization") == null) session.authorization() else null
            chain.proceed(authorization?.let { request.newBuilder().header("Authorization", it).build() } ?: request)
        }.build()
    }
    single<ApiService> {
        // The base URL comes from the api.base.url system property when it is set, and otherwise
        // from the api_base_url string resource. Retrofit rejects a base URL that does not end in
        // a slash.
        Retrofit.Builder()
            .baseUrl(System.getProperty(API_BASE_URL_PROPERTY) ?: androidContext().getString(R.string.api_base_url))
            .client(get())
            .addConverterFactory(GsonConverterFactory.create(get()))
            .build()
            .create(ApiService::class.java)
    }
    single { AuthRepository(get()) }
    single { AccountRepository(get(), get()) }
    single { CardRepository(get(), get()) }
    single { ContactRepository(get()) }
    single { ExchangeRepository(get(), get()) }
    single { ScanRepository(get()) }
    single { ImageRepository(androidContext(), get()) }
    single { FcmDataSource(get(), get()) }
}
