/*
 * Empty object whose class MeteringSchemaV1 hands to MappedSchema as first argument.
 */
package net.sylarel.ext.api.schema.metering

object MeteringSchema
