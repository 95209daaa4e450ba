package se.synenia.domain.model

import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.deser.std.FromStringDeserializer
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.joda.time.DateTime
import org.joda.time.LocalDate

/**
 * The Jackson mapper for domain JSON (issues, titles, title groups, app config on disk) and the
 * REST client: Kotlin classes, unknown keys skipped, joda dates as ISO-8601 strings.
 */
object DomainJson {
    @JvmField
    val mapper: ObjectMapper = jacksonObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .registerModule(
            SimpleModule()
                .addSerializer(LocalDate::class.java, ToStringSerializer.instance)
                .addSerializer(DateTime::class.java, ToStringSerializer.instance)
                .addDeserializer(LocalDate::class.java, parsing(LocalDate::class.java, LocalDate::parse))
                .addDeserializer(DateTime::class.java, parsing(DateTime::class.java) { DateTime(it) })
        )

    private fun <T> parsing(type: Class<T>, parse: (String) -> T) = object : FromStringDeserializer<T>(type) {
        override fun _deserialize(value: String, context: DeserializationContext): T = parse(value)
    }
}
