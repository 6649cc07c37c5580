package ralvolin.app.utils

import com.google.gson.GsonBuilder
import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.task
import ralvolin.app.data.RetrofitService
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Holds the Retrofit clients of the app's servers and runs their calls as promises.
 */
object RESTClient {

    /**
     * One server answers every path; the system property "ralvolin.server" points the app at it.
     */
    val serverUrl: String = System.getProperty("ralvolin.server", "http://127.0.0.1:8080/")

    /**
     * All three clients use serverUrl, so that one server must answer the paths of all three.
     */
    val ralvoLinClient: RetrofitService = create(serverUrl)
    val forecastClient: RetrofitService = create(serverUrl)
    val persiannClient: RetrofitService = create(serverUrl)

    /**
     * The scalars converter comes first so that Call<String> bodies are read as plain text. Gson is
     * lenient so that a bare word such as No results fails with "Expected BEGIN_ARRAY but was
     * STRING at line 1 column 1 path $", the message the callers look for.
     */
    private fun create(baseUrl: String): RetrofitService = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
            .build()
            .create(RetrofitService::class.java)

    /**
     * Calls run on workers of their own: ExtremeEventDownloader blocks Kovenant's default workers
     * (one fewer than the cores) while it waits on these calls, so sharing them would deadlock.
     */
    private val callContext = Kovenant.createContext {}

    /**
     * Runs the call off the UI thread. A non-successful HTTP response rejects; an empty body
     * rejects with a NullPointerException, and converter errors reach the caller unchanged.
     */
    fun <T> process(call: Call<T>): Promise<T, Exception> = task(callContext) {
        // execute() blocks, and here it runs on callContext's workers, not on the caller's thread.
        val response = call.execute()
        // For example, "HTTP error 404: <url>". ExtremeEventTest matches the "HTTP error 404"
        // prefix.
        if (!response.isSuccessful) throw Exception("HTTP error ${response.code()}: ${call.request().url()}")
        // Retrofit gives a null body for an empty response such as 204, and !! turns that into the
        // rejection.
        response.body()!!
    }
}
