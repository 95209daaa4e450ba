/*
 * Wraps each call in a JSON-RPC 2.0 envelope and runs it lazily: nothing is sent until the
 * returned Single is subscribed, and the request then blocks the subscribing thread. The named
 * methods only choose a method name and a parameter map for call, which RepositoryImpl also uses
 * directly for other methods.
 */
package unnamed

import io.reactivex.rxjava3.core.Single
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import se.synenia.domain.model.DomainJson
import java.util.concurrent.atomic.AtomicInteger

/**
 * The content server's JSON-RPC calls: each posts one request to url and gives the result as JSON;
 * an error answer fails with HttpError.
 */
class JsonRpcPushApi(private val client: OkHttpClient, private val url: String) : PushApi {
    /**
     * Request ids count up from 1 across all calls of this instance, and the atomic counter keeps
     * them distinct when calls run on several threads.
     */
    private val ids = AtomicInteger()

    fun call(method: String, params: Map<String, Any?> = emptyMap()): Single<String> = Single.fromCallable {
        val request = mapOf("jsonrpc" to "2.0", "id" to ids.incrementAndGet(), "method" to method, "params" to params)
        val body = RequestBody.create(MediaType.get("application/json"), DomainJson.mapper.writeValueAsString(request))
        // use closes the response in every case, including when the error branch throws.
        client.newCall(Request.Builder().url(url).post(body).build()).execute().use { response ->
            val answer = DomainJson.mapper.readTree(response.body()?.string())
            // An error member becomes the same HttpError types as REST failures. When it has no
            // code, the HTTP status is used instead: {"error":{"message":"x"}} under a 500 fails
            // with PrenlyHttpError(500, "x"), and a code of 401 gives AccessDeniedError.
            answer.get("error")?.let { throw DataResultConverter.httpError(it.path("code").asInt(response.code()), it.path("message").asText()) }
            // Callers get only the result member, written back to JSON text for them to parse into
            // their own types.
            DomainJson.mapper.writeValueAsString(answer.get("result"))
        }
    }

    override fun addTags(name: String, ids: Collection<Int>, enabled: Boolean) = call("tags.add", mapOf("name" to name, "ids" to ids, "enabled" to enabled))

    override fun getTags() = call("tags.get")

    override fun bindAlias(key: String, value: String) = call("alias.bind", mapOf("key" to key, "value" to value))

    override fun setSwitch(id: Int, value: String, enabled: Boolean) = call("switch.set", mapOf("id" to id, "value" to value, "enabled" to enabled))

    override fun removeTags(name: String, ids: Collection<Int>, enabled: Boolean) = call("tags.remove", mapOf("name" to name, "ids" to ids, "enabled" to enabled))

    override fun sendMessage(target: String, items: ArrayList<String>, message: String, extra: String?) =
        call("message.send", mapOf("target" to target, "items" to items, "message" to message, "extra" to extra))

    override fun setUserInfo(id: Int?, name: String?, value: String?) = call("userinfo.set", mapOf("id" to id, "name" to name, "value" to value))

    override fun registerPush() = call("push.register")

    override fun registerSilentPush(ids: List<Int>) = call("push.register_silent", mapOf("title_ids" to ids))

    override fun requestCustomStrings() = call("customstrings.get")

    override fun requestSupportCode(parameters: Map<String, Any>) = call("support.code", parameters)

    override fun shareArticle(issueId: String, articleId: Int) = call("article.share", mapOf("issue_id" to issueId, "article_id" to articleId))

    override fun shareSpread(spreadIndex: Int) = call("spread.share", mapOf("spread_index" to spreadIndex))

    override fun unregisterPush() = call("push.unregister")

    override fun unregisterSilentPush() = call("push.unregister_silent")
}
