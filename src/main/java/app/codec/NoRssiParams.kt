/*
 * Payload of type NO_RSSI whose numeric attributes report the RSSI as -1.
 */
package app.codec

class NoRssiParams : BaseError(Payload.Type.NO_RSSI)  {
  companion object NoRssiParamsDefaults {
    val rssiKey: String = StringDecoder.decode("", '\u00c4', '\u0001')
  }
  override fun getNumericAttributes(): Map<String, Number> = mapOf(rssiKey to -1)
}
