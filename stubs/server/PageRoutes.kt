// Stand-in for the app's API server: the WebView pages (my page, help, coin page, the GET
// /variousInfo/* documents) rendered from the user's state, and the point purchase calls.
package stubs.server

import com.google.gson.JsonParser

internal fun ApiServer.pageRoutes() {
    route("/page/mypage") { r ->
        val u = r.me()
        val links = listOf("プロフィール", "アピール設定", "ランク", "チケット", "ヘルプ", "ポイント購入", "お知らせ", "アカウント削除")
        val rank = state.rankOf(u)
        val body = """
            <p class="name">${esc(u.nickname)} さん（ID: ${u.id}）</p>
            <p>保有ポイント: <b class="points">${u.points}</b> pt</p>
            <p>チャットチケット: ${state.validTickets(u, 2).sumOf { it.remain }} 回 / いいねチケット: ${state.validTickets(u, 3).sumOf { it.remain }} 回</p>
            <p>未読のお知らせ: ${state.unreadNotices(u)} 件 / 未読メッセージ: ${state.unreadMessages(u)} 件</p>
            <p>ランク: ${esc(rank?.name ?: "-")}（いいね ${state.favCount(u)}）</p>
            ${links.withIndex().joinToString("\n") { (i, label) -> """<a class="btn" href="javascript:AppBridge.openActivity(${i + 1})">$label</a>""" }}
            <p><a href="${docUrl("rule", u.id)}">利用規約</a></p>
        """.trimIndent()
        val notice = state.noticesFor(u).firstOrNull { it.id !in u.readNotices }
        val popup = notice?.let {
            html("お知らせ", "<p>${esc(it.title)}</p><a class=\"btn\" href=\"javascript:AppBridge.openActivity(7)\">お知らせを見る</a>")
        }
        r.ok(u, "page_code" to html("マイページ", body), "popup_code" to popup)
    }

    route("/page/help") { r ->
        val u = r.me()
        val faq = listOf(
            "ポイントはどうやって増やせますか？" to "ログインボーナスやプロフィール写真の登録、<a href=\"javascript:AppBridge.openActivity(6)\">ポイント購入</a>で増やせます。",
            "いいねとは？" to "気になる相手に気持ちを伝える機能です（${state.costs["like"]}pt、いいねチケットがあれば無料）。",
            "メッセージの料金は？" to "1通${state.costs["message"]}ptです（チャットチケットがあれば無料）。写真の表示は${state.costs["unmask"]}ptです。",
            "プロフィールの閲覧は？" to "1人につき初回のみ${state.costs["browse"]}ptです。"
        )
        val body = faq.joinToString("\n") { (q, a) -> "<h2>Q. ${esc(q)}</h2><p>$a</p>" } + """
            <p>現在の保有ポイント: ${u.points} pt</p>
            <a class="btn" href="javascript:AppBridge.openActivity(7)">お知らせ</a>
            <a class="btn" href="${docUrl("rule", u.id)}">利用規約</a>
            <a class="btn" href="${docUrl("policy", u.id)}">プライバシーポリシー</a>
        """.trimIndent()
        r.ok(u, "page_code" to html("ヘルプ", body))
    }

    route("/page/coin") { r ->
        val u = state.user(r.long("user_id")) ?: throw Fail("ユーザーが見つかりません", null, "purchase_rate" to state.purchaseRate)
        val buttons = state.items.values.joinToString("\n") {
            """<button class="btn" onclick="AppBridge.purchaseOf('${it.sku}')">${it.points}ポイント ￥${it.price}</button>"""
        }
        val body = """
            <p>${esc(u.nickname)} さんの保有ポイント: <b class="points">${u.points}</b> pt</p>
            $buttons
            <p><a href="${docUrl("commercial", u.id)}">特定商取引法に基づく表記</a></p>
        """.trimIndent()
        r.ok(u, "page_code" to html("ポイント購入", body), "purchase_rate" to state.purchaseRate)
    }

    route("/page/exceptionExternalUrl") { _ -> toJson(state.insideUrls) }

    val docs = mapOf(
        "rule" to ("利用規約" to listOf("本規約は本サービスの利用条件を定めるものです。", "18歳未満の方はご利用いただけません。", "他の利用者への迷惑行為、営業・勧誘行為を禁止します。")),
        "policy" to ("プライバシーポリシー" to listOf("取得した情報はサービスの提供と改善のためにのみ利用します。", "法令に基づく場合を除き、第三者に提供しません。")),
        "commercial" to ("特定商取引法に基づく表記" to listOf("販売価格: 各購入画面に表示", "支払方法: Google Play 決済", "返品: デジタルコンテンツの性質上、返品には応じられません。")),
        "company" to ("運営会社" to listOf("運営: デモホスト運営事務局", "お問い合わせ: アプリ内のお問い合わせフォームよりご連絡ください。"))
    )
    for ((name, doc) in docs) {
        route("/variousInfo/$name") { r ->
            val u = state.user(r.long("user_id"))
            val who = u?.let { "<p class=\"user\">ユーザーID: ${it.id}（${esc(it.nickname.ifEmpty { "未登録" })}）／ 保有ポイント: ${it.points} pt</p>" } ?: ""
            val links = docs.filterKeys { it != name }.map { (k, v) ->
                "<a href=\"${docUrl(k, u?.id)}\">${v.first}</a>"
            }.joinToString(" ｜ ")
            val numbered = name == "rule" || name == "policy"
            val text = doc.second.withIndex().joinToString("") { (i, t) -> "<p>${if (numbered) "第${i + 1}条 " else ""}${esc(t)}</p>" }
            Html(html(doc.first, "$who$text<p>$links</p>"))
        }
    }

    // ---- purchases ---------------------------------------------------------------------------

    route("/purchase/loadItemSku") { _ -> toJson(state.items.keys) }

    // Credits the item's points once per purchase_token. A repeated token answers
    // purchase_price 0 (no second revenue) and the points first credited (so the app consumes).
    route("/purchase/addPoint") { r ->
        val u = r.me()
        val token = r.str("purchase_token")
        val done = state.purchases[token]
        if (token.isBlank()) throw Fail("購入情報がありません", u)
        if (done != null) {
            if (done.userId != u.id) throw Fail("この購入は別のユーザーのものです", u)
            r.ok(u, "purchase_price" to 0, "added_point" to done.points)
        } else {
            val item = state.items[r.str("target_item")] ?: throw Fail("不明な商品です", u)
            val receipt = runCatching { JsonParser.parseString(r.str("purchase_receipt")).asJsonObject }.getOrNull()
            if (receipt?.get("purchaseToken")?.asString?.let { it != token } == true ||
                receipt?.get("productId")?.asString?.let { it != item.sku } == true
            ) throw Fail("レシートが一致しません", u)
            state.purchases[token] = Purchase(u.id, item.sku, item.points, r.int("apply_rate"))
            u.points += item.points
            u.purchaser = true
            r.ok(u, "purchase_price" to item.price, "added_point" to item.points)
        }
    }

    // Billing failures and diagnostics, logged (the app ignores the answer).
    for ((path, log) in listOf("/purchase/error" to state.purchaseErrors, "/purchase/innerError" to state.innerErrors)) {
        route(path) { r ->
            log += Record(r.long("user_id"), r.params)
            r.ok(state.user(r.long("user_id")))
        }
    }
}

/** The absolute address of a /variousInfo document for the user [id]. */
private fun ApiServer.docUrl(name: String, id: Long?) = "$publicRoot/variousInfo/$name?user_id=$id"


private fun html(title: String, body: String) = """<!DOCTYPE html>
<html lang="ja"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<title>$title</title>
<style>body{font-family:sans-serif;margin:12px;color:#333}h1{font-size:18px;color:#e91e63}h2{font-size:15px}
.btn{display:block;box-sizing:border-box;width:100%;margin:8px 0;padding:10px;border:1px solid #e91e63;border-radius:6px;background:#fff;color:#e91e63;text-decoration:none;font-size:15px;text-align:left}</style>
</head><body><h1>$title</h1>
$body
</body></html>"""
