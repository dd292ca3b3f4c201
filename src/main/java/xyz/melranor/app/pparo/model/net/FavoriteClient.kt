/*
 * Builds the POST parameter lists for the favorite endpoints and turns their JSON replies into
 * FavoriteSend and FavoriteReceive entities, ID lists and bitmaps. Each get*Params method pairs
 * keys not declared in this class (pmUserId, pmAlready, pmTargetId) and the local pmNextId with
 * values, always starting with the current user's id from myApp.mySelf. The path constants are
 * public and never read inside the class, so the caller matches a path with its params, sends the
 * request and hands the reply to the matching parse* method. Each top-level block is read only
 * when json.has finds it, so a missing block gives an empty list or map. The keys inside each
 * entry are read with strict getters. Receive-side, image, check and accept photos are cropped
 * square and rounded with radius 8f; send-side photos are only decoded.
 */
package xyz.melranor.app.pparo.model.net

import android.graphics.Bitmap
import org.json.JSONObject
import xyz.melranor.app.pparo.AppCommon
import xyz.melranor.app.pparo.enumerate.UserSex
import xyz.melranor.app.pparo.model.entity.FavoriteReceive
import xyz.melranor.app.pparo.model.entity.FavoriteSend

/**
 * お気に入りに関するAPIクライアント
 */
class FavoriteClient(application: AppCommon) : ApiClientBase(application) {

    /** パス：お気に入りしたユーザー一覧取得 */
    val pathSendFavorite   = "/favorite/send"
    /** パス：お気に入りしたユーザー一覧取得（差分） */
    val pathSendDiff       = "/favorite/sendDifference"
    /** パス：お気に入りしてくれたユーザー一覧取得 */
    val pathReceiveFavorite = "/favorite/receive"
    /** パス：お気に入りしてくれたユーザー一覧取得（差分） */
    val pathReceiveDiff     = "/favorite/receiveDifference"
    /** パス：ユーザーの画像取得 */
    val pathReceiveImage    = "/favorite/receiveImage"
    /** パス：ユーザーをお気に入りしているかチェック */
    val pathCheckFavorite   = "/favorite/check"
    /** パス：お気に入りを合意 */
    val pathAcceptFavorite  = "/favorite/accept"

    /** パス：ユーザーのプロフィール閲覧を申請 */
    val pathBrowse         = "/browseProfile/consume"

    /** POSTメッセージキー：次の取得開始ID */
    private val pmNextId = "next_id"

    /** JSONブロックキー：違反リスト */
    private val jbkIllegalList = "illegal_list"

    /** JSONブロックキー：相手からもお気に入りされているかのリスト */
    private val jbkRelationList = "relation_list"
    /** JSONブロックキー：お気に入りリスト（送信） */
    private val jbkSendList = "send_list"
    /** JSONキー：相手のユーザーID */
    private val jkFavoriteTarget = "favorite_target"
    /** JSONキー：相手の画像 */
    private val jkFavoritePhoto = "favorite_photo"
    /** JSONキー：相手の名前 */
    private val jkFavoriteName = "favorite_name"
    /** JSONキー：相手の都道府県 */
    private val jkFavoritePref = "favorite_pref"
    /** JSONキー：相手の街 */
    private val jkFavoriteCity = "favorite_city"
    /** JSONキー：相手の年齢 */
    private val jkFavoriteAge = "favorite_age"
    /** JSONキー：相手の性別 */
    private val jkFavoriteSex = "favorite_sex"
    /** JSONキー：両思い */
    private val jkFavoriteBoth = "favorite_both"
    /** JSONブロックキー：お気に入りリスト（受信） */
    private val jbkReceiveList = "receive_list"
    /** JSONキー：新しくお気に入りされたか否か */
    private val jkFavoriteNew = "favorite_new"

    /**
     * ユーザーがお気に入りしたユーザー一覧を取得
     * @param already すでにリスト追加している相手のユーザーID
     * @return パラメータリスト
     */
    fun getSendParams(already: List<Long>): List<Pair<String, Any?>> {
        // 送信パラメータを作成しリターン
        return listOf(
            this.pmUserId to myApp.mySelf.id,
            this.pmAlready to (if (already.isNotEmpty()) already.joinToString(",") else "")
        )
    }

    /**
     * ユーザーがお気に入りしたユーザー一覧（差分）を取得
     * @param already すでにリスト追加している相手のユーザーID
     * @return パラメータリスト
     */
    fun getSendDifferenceParams(already: List<Long>): List<Pair<String, Any?>> {
        // 送信パラメータを作成しリターン
        return listOf(
            this.pmUserId to myApp.mySelf.id,
            this.pmAlready to (if (already.isNotEmpty()) already.joinToString(",") else "")
        )
    }

    /**
     * お気に入りしてくれたユーザー一覧を取得
     * @return パラメータリスト
     */
    fun getReceiveParams(): List<Pair<String, Any?>> {
        // Unlike the other list requests, this one sends no already list, so the server gets no
        // IDs to skip.
        return listOf(
            this.pmUserId to myApp.mySelf.id
        )
    }

    /**
     * お気に入りしてくれたユーザー一覧（差分）を取得
     * @param already すでにリスト追加している相手のユーザーID
     * @return パラメータリスト
     */
    fun getReceiveDifferenceParams(already: List<Long>): List<Pair<String, Any?>> {
        // 送信パラメータを作成しリターン
        return listOf(
            this.pmUserId to myApp.mySelf.id,
            this.pmAlready to (if (already.isNotEmpty()) already.joinToString(",") else "")
        )
    }

    /**
     * 相手のユーザーの画像を取得
     * @param target お気に入りされている相手のユーザーID
     * @return パラメータリスト
     */
    fun getImageParams(target: Long): List<Pair<String, Any?>> {
        // 送信パラメータを作成しリターン
        return listOf(
            this.pmUserId to myApp.mySelf.id,
            this.pmTargetId to target
        )
    }

    /**
     * 相手のユーザーのプロフィールを閲覧リクエストを送信
     * @param target 相手のユーザーID
     * @return パラメータリスト
     */
    fun getBrowseParams(target: Long): List<Pair<String, Any?>> {
        // 送信パラメータを作成しリターン
        return listOf(
            this.pmUserId to myApp.mySelf.id,
            this.pmTargetId to target
        )
    }

    /**
     * お気に入りしているかチェック
     * @param target 相手からお気に入りしてもらっているか調べるユーザーID
     * @param next   次の取得開始ID
     * @return パラメータリスト
     */
    fun getCheckParams(target: Long, next : Long): List<Pair<String, Any?>> {
        // 送信パラメータを作成しリターン
        return listOf(
            this.pmUserId to myApp.mySelf.id,
            this.pmTargetId to target,
            this.pmNextId to next
        )
    }

    /**
     * お気に入りを合意
     * @param target 合意する相手のユーザーID
     * @param next   次の取得開始ID
     * @return パラメータリスト
     */
    fun getAcceptParams(target: Long, next : Long): List<Pair<String, Any?>> {
        // 送信パラメータを作成しリターン
        return listOf(
            this.pmUserId to myApp.mySelf.id,
            this.pmTargetId to target,
            this.pmNextId to next
        )
    }

    /**
     * ユーザーがお気に入りしたユーザー一覧取得の戻り値を解析
     * @param json レスポンスJSON
     * @return お気に入りしたユーザー一覧と違反ユーザー一覧のペア
     */
    fun parseSend(json: JSONObject): Pair<ArrayList<FavoriteSend>, ArrayList<Long>> {
        // ユーザーを作成
        val dataList = arrayListOf<FavoriteSend>()

        // お気に入りリストの特定
        if (json.has(this.jbkSendList)) {
            // お気に入りリストの特定
            val sendsJson = json.getJSONArray(this.jbkSendList)

            // 件数取得してループ
            val listNum = sendsJson.length()
            // When the array is empty, listNum is 0 and the range 0..-1 is empty, so no entries
            // are added; with 3 entries, i runs 0, 1, 2.
            for (i in 0..listNum - 1) {
                // 各データ取得
                val dataJson = sendsJson.getJSONObject(i)

                // 値を取得
                val target = dataJson.getLong(this.jkFavoriteTarget)
                // The decoded bitmap goes into FavoriteSend unshaped, and the photo key is
                // required here: an entry without it throws instead of yielding null as in
                // parseReceive.
                val thumbnail = myApp.base64ToBitmap(dataJson.getString(this.jkFavoritePhoto))
                // Every getString, getInt and getLong in this entry throws JSONException when its
                // key is absent, so one malformed entry aborts the whole parse and no partial list
                // is returned.
                val name = dataJson.getString(this.jkFavoriteName)
                val pref = dataJson.getString(this.jkFavoritePref)
                val city = dataJson.getString(this.jkFavoriteCity)
                val age = dataJson.getInt(this.jkFavoriteAge)
                // The sex arrives as an int and is converted with UserSex.fromId before being
                // stored.
                val sex = UserSex.fromId(dataJson.getInt(this.jkFavoriteSex))
                // The org.json getBoolean accepts a JSON boolean or the strings "true"/"false";
                // any other value throws.
                val both = dataJson.getBoolean(this.jkFavoriteBoth)

                // ユーザー追加
                dataList.add(FavoriteSend(target, thumbnail, name, pref, city, age, sex, both))
            }
        }

        // 違反リストの取得
        val illegalList = arrayListOf<Long>()
        // With no illegal_list block, the second list of the pair stays empty rather than null.
        if (json.has(this.jbkIllegalList)) {
            // 違反リストの特定
            val illegalJson = json.getJSONArray(this.jbkIllegalList)

            // 件数取得してループ
            val listNum = illegalJson.length()
            // Each element is a bare ID, not an object, so it is read by index with getLong.
            for (i in 0..listNum - 1) {
                // IDリストに追加
                illegalList.add(illegalJson.getLong(i))
            }
        }

        // Either list may be empty; both are new ArrayLists that the caller may change.
        return (dataList to illegalList)
    }

    /**
     * ユーザーがお気に入りしたユーザー一覧（差分）取得の戻り値を解析
     * @param json レスポンスJSON
     * @return お気に入りしたユーザー一覧、相手からもお気に入りされているかどうか、違反ユーザー一覧の組
     */
    fun parseSendDifference(json: JSONObject): Triple<ArrayList<Pair<Int, FavoriteSend>>, HashMap<Long, Boolean>, ArrayList<Long>> {
        // ユーザーを作成
        val dataList = arrayListOf<Pair<Int, FavoriteSend>>()

        // お気に入りリストの特定
        if (json.has(this.jbkSendList)) {
            // お気に入りリストの特定
            val sendsJson = json.getJSONArray(this.jbkSendList)

            // 件数取得してループ
            val listNum = sendsJson.length()
            // Same empty-range behaviour as in parseSend: zero entries leave dataList empty.
            for (i in 0..listNum - 1) {
                // 各データ取得
                val dataJson = sendsJson.getJSONObject(i)

                // 値を取得
                val pos = dataJson.getInt(this.jkPosition)
                // pos is read first and paired with the entity, so the caller receives a position
                // for each entry along with the data; entries are kept in array order, not sorted
                // by pos.
                val target = dataJson.getLong(this.jkFavoriteTarget)
                // As in parseSend, the photo is required and used without square cropping or
                // rounding.
                val thumbnail = myApp.base64ToBitmap(dataJson.getString(this.jkFavoritePhoto))
                val name = dataJson.getString(this.jkFavoriteName)
                val pref = dataJson.getString(this.jkFavoritePref)
                val city = dataJson.getString(this.jkFavoriteCity)
                val age = dataJson.getInt(this.jkFavoriteAge)
                // The same UserSex.fromId conversion as in parseSend is applied to the int read
                // here.
                val sex = UserSex.fromId(dataJson.getInt(this.jkFavoriteSex))
                val both = dataJson.getBoolean(this.jkFavoriteBoth)

                // ユーザー追加
                dataList.add(pos to FavoriteSend(target, thumbnail, name, pref, city, age, sex, both))
            }
        }

        // 相手からの関係性リストの取得
        val relationList = hashMapOf<Long, Boolean>()
        // relation_list holds only target and both per entry, so it updates the mutual flag of
        // users without resending their full data.
        if (json.has(this.jbkRelationList)) {
            // 関係性リストの特定
            val relationJson = json.getJSONArray(this.jbkRelationList)

            // 件数取得してループ
            val listNum = relationJson.length()
            // An empty relation array gives an empty map.
            for (i in 0..listNum - 1) {
                // 値を取得
                val data = relationJson.getJSONObject(i)
                // Only the target ID is read as the key here, no position.
                val target = data.getLong(this.jkFavoriteTarget)
                val both = data.getBoolean(this.jkFavoriteBoth)
                // If the same target appears twice, the later entry overwrites the earlier one.
                // With entries (5,true) then (5,false), the map ends as {5=false}.
                relationList[target] = both
            }
        }

        // 違反リストの取得
        val illegalList = arrayListOf<Long>()
        // Read the same way as in parseSend; missing means an empty list.
        if (json.has(this.jbkIllegalList)) {
            // 違反リストの特定
            val illegalJson = json.getJSONArray(this.jbkIllegalList)

            // 件数取得してループ
            val listNum = illegalJson.length()
            // Each element is read by index as a Long ID.
            for (i in 0..listNum - 1) {
                // IDリストに追加
                illegalList.add(illegalJson.getLong(i))
            }
        }

        // The Triple always holds three non-null collections; any of them may be empty.
        return Triple(dataList, relationList, illegalList)
    }

    /**
     * お気に入りしてくれたユーザー一覧取得の戻り値を解析
     * @param json レスポンスJSON
     * @return お気に入りしてくれたユーザー一覧
     */
    fun parseReceive(json: JSONObject): ArrayList<FavoriteReceive> {
        // ユーザーを作成
        val dataList = arrayListOf<FavoriteReceive>()

        // お気に入りリストの特定
        if (json.has(this.jbkReceiveList)) {
            // お気に入りリストの特定
            val receivesJson = json.getJSONArray(this.jbkReceiveList)

            // 件数取得してループ
            val listNum = receivesJson.length()
            // Zero entries skip the loop and return an empty list.
            for (i in 0..listNum - 1) {
                // 各データ取得
                val dataJson = receivesJson.getJSONObject(i)

                // 値を取得
                val target = dataJson.getLong(this.jkFavoriteTarget)

                // サムネイルの取得
                val thumbnail = if (dataJson.has(this.jkFavoritePhoto)) {
                    // The bitmap is decoded, cropped square, then rounded with radius 8f; the crop
                    // comes first so the rounding is applied to the square image.
                    myApp.roundBitmap(myApp.squareBitmap(myApp.base64ToBitmap(dataJson.getString(this.jkFavoritePhoto))), 8f)
                }
                else {
                    // A missing photo key gives a null thumbnail instead of an exception, so
                    // FavoriteReceive must accept a null image.
                    null
                }

                // The remaining fields are required; a missing one throws and ends the parse.
                val name = dataJson.getString(this.jkFavoriteName)
                val pref = dataJson.getString(this.jkFavoritePref)
                val city = dataJson.getString(this.jkFavoriteCity)
                val age = dataJson.getInt(this.jkFavoriteAge)
                val sex = UserSex.fromId(dataJson.getInt(this.jkFavoriteSex))
                // The new flag is kept per entry.
                val new = dataJson.getBoolean(this.jkFavoriteNew)

                // ユーザー追加
                dataList.add(FavoriteReceive(target, thumbnail, name, pref, city, age, sex, new))
            }
        }

        // Unlike the send-side parser, illegal_list is not read here, so any such block in the
        // reply is ignored.
        return dataList
    }

    /**
     * お気に入りしてくれたユーザー一覧（差分）取得の戻り値を解析
     * @param json レスポンスJSON
     * @return お気に入りしてくれたユーザー一覧、違反ユーザー一覧のペア
     */
    fun parseReceiveDifference(json: JSONObject): Pair<ArrayList<Pair<Int, FavoriteReceive>>, ArrayList<Long>> {
        // ユーザーを作成
        val dataList = arrayListOf<Pair<Int, FavoriteReceive>>()

        // お気に入りリストの特定
        if (json.has(this.jbkReceiveList)) {
            // お気に入りリストの特定
            val receivesJson = json.getJSONArray(this.jbkReceiveList)

            // 件数取得してループ
            val listNum = receivesJson.length()
            // Same empty-range behaviour: no entries means an empty list.
            for (i in 0..listNum - 1) {
                // 各データ取得
                val dataJson = receivesJson.getJSONObject(i)

                // 値を取得
                val pos = dataJson.getInt(this.jkPosition)
                // The position comes before the target, as in parseSendDifference.
                val target = dataJson.getLong(this.jkFavoriteTarget)

                // サムネイルの取得
                val thumbnail = if (dataJson.has(this.jkFavoritePhoto)) {
                    // The same decode, square crop and 8f rounding as in parseReceive.
                    myApp.roundBitmap(myApp.squareBitmap(myApp.base64ToBitmap(dataJson.getString(this.jkFavoritePhoto))), 8f)
                }
                else {
                    // A missing photo gives null, not an exception.
                    null
                }

                // These fields are required; one missing key aborts the whole parse.
                val name = dataJson.getString(this.jkFavoriteName)
                val pref = dataJson.getString(this.jkFavoritePref)
                val city = dataJson.getString(this.jkFavoriteCity)
                val age = dataJson.getInt(this.jkFavoriteAge)
                val sex = UserSex.fromId(dataJson.getInt(this.jkFavoriteSex))
                // Read with getBoolean, so only a boolean or "true"/"false" is accepted.
                val new = dataJson.getBoolean(this.jkFavoriteNew)

                // ユーザー追加
                dataList.add(pos to FavoriteReceive(target, thumbnail, name, pref, city, age, sex, new))
            }
        }

        // 違反リストの取得
        val illegalList = arrayListOf<Long>()
        // This receive parser reads illegal_list, unlike parseReceive.
        if (json.has(this.jbkIllegalList)) {
            // 違反リストの特定
            val illegalJson = json.getJSONArray(this.jbkIllegalList)

            // 件数取得してループ
            val listNum = illegalJson.length()
            // Each ID is read by index with getLong.
            for (i in 0..listNum - 1) {
                // IDリストに追加
                illegalList.add(illegalJson.getLong(i))
            }
        }

        // Both lists are always returned, possibly empty.
        return (dataList to illegalList)
    }

    /**
     * ユーザーの画像取得の戻り値を解析
     * @param json レスポンスJSON
     * @return 画像ビットマップ
     */
    fun parseReceiveImage(json: JSONObject): Bitmap? {
        // 画像の取得
        return if (json.has(this.jkFavoritePhoto)) {
            // The photo sits at the top level of the reply, not inside a list block.
            myApp.roundBitmap(myApp.squareBitmap(myApp.base64ToBitmap(json.getString(this.jkFavoritePhoto))), 8f)
        }
        else {
            // null when the reply carries no photo.
            null
        }
    }

    /**
     * お気に入りしているかチェックの戻り値を解析
     * @param json レスポンスJSON
     * @return 画像ビットマップ
     */
    fun parseCheck(json: JSONObject): Bitmap? {
        // 画像の取得
        return if (json.has(this.jkFavoritePhoto)) {
            // The body is the same as parseReceiveImage: only the photo is read, and any other
            // field in the check reply is ignored.
            myApp.roundBitmap(myApp.squareBitmap(myApp.base64ToBitmap(json.getString(this.jkFavoritePhoto))), 8f)
        }
        else {
            // Callers get null when no photo is present.
            null
        }
    }

    /**
     * お気に入り合意の戻り値を解析
     * @param json レスポンスJSON
     * @return ポイント不足フラグとチケット使用フラグと画像ビットマップ
     */
    fun parseAccept(json: JSONObject): Triple<Boolean, Boolean, Bitmap?> {
        // 解析結果をリターン
        return Triple(
            json.getBoolean(this.jkPointShort),
            json.getBoolean(this.jkUseTicket),
            // 画像
            if (json.has(this.jkFavoritePhoto)) {
                // The two flags above are evaluated before this branch, so a missing point-short
                // or use-ticket key throws before any image is decoded. The photo is optional and
                // shaped like the others.
                myApp.roundBitmap(myApp.squareBitmap(myApp.base64ToBitmap(json.getString(this.jkFavoritePhoto))), 8f)
            }
            else {
                // The third element is null when no photo comes back, while the two flags are
                // always present.
                null
            }
        )
    }
}
