/*
 * Converts CacherConfig to and from a JSON object keyed by short names. fromJson reads the keys in
 * any order, and each key it recognises clears one bit of mask0. If all nine keys were seen, it
 * calls the primary constructor directly. Otherwise it reflectively calls the Kotlin defaults
 * constructor with mask0, so the class fills in every property whose bit is still set. That
 * constructor is looked up once and kept in constructorRef.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.math.BigDecimal

@Suppress("ConstructorParameterNaming")
class CacherConfigJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CacherConfig>() {
  /**
   * The position of each name here is the index that selectName returns, so the when branches 0 to
   * 8 and their mask bits depend on this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("mCAC",
      "tGS", "aCC", "cTS", "sANFE", "e", "sANFG", "mSFPT", "uPDO")

  /**
   * This one adapter is shared by all five non-null Int properties.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "maxConcurrentAdCalls")

  /**
   * javaObjectType asks for the boxed Integer adapter, so cTS can carry null.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "callbackTimeoutSeconds")

  private val bigDecimalAdapter: JsonAdapter<BigDecimal> = moshi.adapter(BigDecimal::class.java,
      emptySet(), "epsilon")

  private val nullableBigDecimalAdapter: JsonAdapter<BigDecimal?> =
      moshi.adapter(BigDecimal::class.java, emptySet(), "minSettingFloorPriceThreshold")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "updateOn")

  /**
   * Volatile lets a constructor found on one thread be seen by others. If two threads race, the
   * lookup simply runs twice.
   */
  @Volatile
  private var constructorRef: Constructor<CacherConfig>? = null

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("CacherConfig").append(')') }

  override fun fromJson(reader: JsonReader): CacherConfig? {
    // Non-null Ints start at 0 only as placeholders. When their key is missing, the bit stays set
    // and the defaults constructor ignores the 0.
    var maxConcurrentAdCalls: Int? = 0
    var timeoutGraceSeconds: Int? = 0
    var adCacheCapacity: Int? = 0
    var callbackTimeoutSeconds: Int? = null
    var sleepAfterNoFillsEpsilon: Int? = 0
    var epsilon: BigDecimal? = null
    var sleepAfterNoFillsGeneric: Int? = 0
    var minSettingFloorPriceThreshold: BigDecimal? = null
    var updateOn: String? = null

    // All 32 bits start set, and bit i is cleared when option i is read. For example, reading only
    // tGS and e clears 0x2 and 0x20.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      // A result of -1 means the name is not in options.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          maxConcurrentAdCalls = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "maxConcurrentAdCalls", "mCAC", reader)
          // Clearing bit 0 makes the constructor keep this value instead of the default.
          mask0 = mask0 and 0x000001.inv()
        }
        1 -> {
          timeoutGraceSeconds = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "timeoutGraceSeconds", "tGS", reader)
          mask0 = mask0 and 0x000002.inv()
        }
        2 -> {
          adCacheCapacity = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "adCacheCapacity", "aCC", reader)
          mask0 = mask0 and 0x000004.inv()
        }
        3 -> {
          // An explicit null is accepted here and still clears bit 3.
          callbackTimeoutSeconds = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x000008.inv()
        }
        4 -> {
          sleepAfterNoFillsEpsilon = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "sleepAfterNoFillsEpsilon", "sANFE", reader)
          mask0 = mask0 and 0x000010.inv()
        }
        5 -> {
          epsilon = bigDecimalAdapter.fromJson(reader) ?: throw Util.unexpectedNull("epsilon", "e",
              reader)
          mask0 = mask0 and 0x000020.inv()
        }
        6 -> {
          sleepAfterNoFillsGeneric = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "sleepAfterNoFillsGeneric", "sANFG", reader)
          mask0 = mask0 and 0x000040.inv()
        }
        7 -> {
          // As with cTS, a JSON null is kept rather than rejected.
          minSettingFloorPriceThreshold = nullableBigDecimalAdapter.fromJson(reader)
          mask0 = mask0 and 0x000080.inv()
        }
        8 -> {
          updateOn = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x000100.inv()
        }
      }
    }
    reader.endObject()
    // All nine properties were present, so no defaults are needed.
    if (mask0 == 0xfffffe00.toInt()) {
      // Only nine distinct keys can clear the low nine bits. A duplicate key clears a bit that is
      // already cleared, and its later value overwrites the earlier one.
      return CacherConfig(
          maxConcurrentAdCalls = maxConcurrentAdCalls!!,
          timeoutGraceSeconds = timeoutGraceSeconds!!,
          adCacheCapacity = adCacheCapacity!!,
          callbackTimeoutSeconds = callbackTimeoutSeconds,
          sleepAfterNoFillsEpsilon = sleepAfterNoFillsEpsilon!!,
          epsilon = epsilon as BigDecimal,
          sleepAfterNoFillsGeneric = sleepAfterNoFillsGeneric!!,
          minSettingFloorPriceThreshold = minSettingFloorPriceThreshold,
          updateOn = updateOn
      )
    } else {
      // The parameter types mirror the synthetic defaults constructor: the nine properties in
      // declaration order, then an Int bitmask and the marker. Int? maps to boxed Integer, and the
      // other Ints map to primitive int.
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
         CacherConfig::class.java.getDeclaredConstructor(
              Int::class.javaPrimitiveType,
              Int::class.javaPrimitiveType,
              Int::class.javaPrimitiveType,
              Int::class.javaObjectType,
              Int::class.javaPrimitiveType,
              BigDecimal::class.java,
              Int::class.javaPrimitiveType,
              BigDecimal::class.java,
              String::class.java,
              Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER
          ).also { this.constructorRef = it }
      // A set bit i selects the declared default for property i. For example, a missing e gives
      // NoFillConfig.DEFAULT_EPSILON. The trailing null fills the marker slot.
      return localConstructor.newInstance(
          maxConcurrentAdCalls,
          timeoutGraceSeconds,
          adCacheCapacity,
          callbackTimeoutSeconds,
          sleepAfterNoFillsEpsilon,
          epsilon,
          sleepAfterNoFillsGeneric,
          minSettingFloorPriceThreshold,
          updateOn,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: CacherConfig?) {
    // Only non-null CacherConfig values can be written. Nullable values need the nullSafe wrapper
    // named in the message.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in the same order as options.
    writer.beginObject()
    writer.name("mCAC")
    intAdapter.toJson(writer, value.maxConcurrentAdCalls)
    writer.name("tGS")
    intAdapter.toJson(writer, value.timeoutGraceSeconds)
    writer.name("aCC")
    intAdapter.toJson(writer, value.adCacheCapacity)
    writer.name("cTS")
    nullableIntAdapter.toJson(writer, value.callbackTimeoutSeconds)
    writer.name("sANFE")
    intAdapter.toJson(writer, value.sleepAfterNoFillsEpsilon)
    writer.name("e")
    bigDecimalAdapter.toJson(writer, value.epsilon)
    writer.name("sANFG")
    intAdapter.toJson(writer, value.sleepAfterNoFillsGeneric)
    writer.name("mSFPT")
    nullableBigDecimalAdapter.toJson(writer, value.minSettingFloorPriceThreshold)
    writer.name("uPDO")
    nullableStringAdapter.toJson(writer, value.updateOn)
    writer.endObject()
  }
}
