package xyz.melranor.app.pparo.model.entity

/**
 * value class for handle last item purchase info
 */
data class PurchaseSave(

    var added: Boolean,
    var item: String,
    var rate: Int,
    var payload: String,
    var time: String?,
    var orderId: String?,
    var token: String?,
    var receipt: String?,
    var signature: String?
)
