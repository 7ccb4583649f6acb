/*
 * Marker interface with no methods; the tests pass an empty object.
 */
package app.nativead

interface AdListener
