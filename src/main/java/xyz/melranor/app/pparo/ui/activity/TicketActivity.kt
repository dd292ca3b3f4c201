/*
 * Lists the user's currently valid items, fetched anew on every resume. onCreate swaps the base
 * client for a TicketClient and binds an adapter over an empty list; onResume posts the default
 * params, runs the reply through the base response check and refills that list in place. The
 * loading dialog shown before the request is dismissed in the callback on success and failure
 * alike.
 */
package xyz.melranor.app.pparo.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.close
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.model.net.TicketClient
import xyz.melranor.app.pparo.ui.base.ActivityBase
import xyz.melranor.app.pparo.ui.util.TicketAdapter

class TicketActivity : ActivityBase() {
    private val ibBack: ImageButton by lazy { findViewById(R.id.ibBackTicket) }
    private val tvCount: TextView by lazy { findViewById(R.id.tvCountTicket) }
    private val lvTicket: ListView by lazy { findViewById(R.id.lvBelongTicket) }

    /**
     * Casts on every read, so it only works after onCreate has replaced clientBase; the plain
     * ApiClientBase set by the base onCreate would fail the cast.
     */
    private val client: TicketClient get() = clientBase as TicketClient
    private lateinit var adapter: TicketAdapter

    private val loadError = "アイテムデータを取得できません"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ticket)

        clientBase = TicketClient(myApp)

        ibBack.setOnClickListener(this)

        this.adapter = TicketAdapter(this, ArrayList())
        lvTicket.adapter = adapter
    }

    override fun onResume() {
        super.onResume()

        myApp.topActivity = this

        // The base onResume has already checked connectivity; here being offline also opens the
        // offline screen and skips the request.
        if (isOffline()) {
            showOffline()
            return
        }
        showLoading()

        client.pathDefault.httpPost(client.getDefaultParams())
            .responseJson { _, _, result ->
                when(result) {
                    is Result.Success -> {
                        val body = result.value.obj()
                        // apply returns the list after the refill, so its size is the count; three
                        // parsed tickets give 3. A failed check gives 0, and the old rows stay.
                        val ticketCount = if (isResponseNormal(body, loadError)) {
                            adapter.myList.apply {
                                clear()
                                addAll(client.parseTicket(body))
                                adapter.notifyDataSetChanged()
                            }.size
                        } else { 0 }
                        val strCount = "現在有効中のアイテム" +
                                if (ticketCount > 0) "が${ticketCount}件あります。" else "はありません。"
                        tvCount.text = strCount
                    }
                    is Result.Failure -> showServerError(loadError)
                }
                loading.dismiss()
            }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ibBackTicket -> close(true)
            else -> super.onClick(v)
        }
    }
}
