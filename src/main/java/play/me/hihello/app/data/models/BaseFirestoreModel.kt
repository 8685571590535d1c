package play.me.hihello.app.data.models

/** Base of the models that mirror a server document (FirestoreContact, FirestoreField, FirestoreIdentity, ExchangeToken). */
abstract class BaseFirestoreModel
