/*
 * Empty configuration type passed to builders; it has no fields.
 */
package app.units

class UnitConfig
