/*
 * RSSI payload storing the given reading as its single attribute.
 */
package app.codec

class RssiParams (rssi: Int) : BaseError(Payload.Type.RSSI, rssiKey to rssi)  {
  companion object RssiParamsDefaults {
    val rssiKey: String = StringDecoder.decodeWithKey("", '[', 'f', '\u0002')
  }
}
