/*
 * Builds Ion requests against the configured base address and turns their answers into handler
 * calls or dialogs. Callers take session params from getJSONParams, add their own fields, and send
 * them with createGetRequest or createPostRequest. The finished Response then goes to
 * handleIonResponse. That method sends a 200 to the handler, a 403 to a forced re-login, and any
 * other code to an error dialog.
 */
package id.allatro.android.core

import android.content.Context
import android.support.v7.app.AlertDialog
import com.google.gson.JsonObject
import com.koushikdutta.async.future.Future
import com.koushikdutta.ion.Ion
import com.koushikdutta.ion.Response

object API {

    /**
     * Read on each use from the api.base_url setting, with no trailing slash.
     */
    val BASE_URL: String
        get() = System.getProperty("api.base_url", "http://127.0.0.1:8080")

    const val TOKEN = "allatro-android-app"

    /**
     * Called only for a 200 answer that carries a JSON body.
     */
    interface responseHandler {
        fun onSuccess(response: JsonObject)
    }

    /**
     * Returns a new object holding the stored session key, which is an empty string when none is
     * stored, so each caller can add fields to it.
     */
    fun getJSONParams(context: Context): JsonObject {
        val params = JsonObject()
        params.addProperty("session_key", Preferences(context).getString("sessionKey"))
        return params
    }

    /**
     * The params go in the query string; JSON nulls are left out.
     */
    fun createGetRequest(context: Context, path: String, params: JsonObject): Future<Response<JsonObject>>? {
        val request = Ion.with(context).load("GET", "$BASE_URL/$path")
        // Each value goes through asString, so params must be JSON primitives; for example
        // {"page": 2} adds page=2 to the query.
        for ((key, value) in params.entrySet()) {
            if (!value.isJsonNull) request.addQuery(key, value.asString)
        }
        return request.asJsonObject().withResponse()
    }

    fun createPostRequest(context: Context, path: String, params: JsonObject): Future<Response<JsonObject>>? {
        return Ion.with(context).load("POST", "$BASE_URL/$path").setJsonObjectBody(params).asJsonObject().withResponse()
    }

    /**
     * No response or no JSON body counts as a connection failure.
     */
    fun handleIonResponse(context: Context, response: Response<JsonObject>?, handler: responseHandler) {
        // The status code is read only after a body exists, so an error status with an empty or
        // non-JSON body shows the connection-failure message instead.
        val result = response?.result
        if (response == null || result == null) {
            Alert.dialog(context, "Gagal menghubungi server, mohon periksa koneksi internet Anda dan coba lagi")
            return
        }
        val code = response.headers.code()
        when (code) {
            200 -> handler.onSuccess(result)
            // A 403 means the session is gone: the handler is not called and the user is sent to
            // log in again.
            403 -> promptForLogin(context)
            else -> handleErrorResponse(context, code, result)
        }
    }

    /**
     * The context must be an Activity, since Session.clear finishes it.
     */
    fun promptForLogin(context: Context) {
        // The dialog cannot be cancelled, so the only way out is OK, which clears the session.
        AlertDialog.Builder(context)
                .setMessage("Sesi Anda telah berakhir, silahkan login kembali.")
                .setCancelable(false)
                .setPositiveButton("OK") { _, _ -> Session.clear(context) }
                .show()
    }

    fun handleErrorResponse(context: Context, code: Int, body: JsonObject?) {
        // error_description wins over error_message. For example {"error_message": "Server sibuk"}
        // shows that text, while a body with neither field, or with a JSON null, shows the generic
        // apology.
        val error = body?.get("error_description") ?: body?.get("error_message")
        if (error == null || error.isJsonNull) {
            Alert.dialog(context, "Maaf, kami tidak dapat memenuhi permintaan Anda. Mohon tunggu beberapa saat dan coba lagi.")
        } else {
            Alert.dialog(context, error.asString)
        }
    }
}
