/*
 * The two outcomes an asset download reports through AssetResult's status.
 */
package app.assets

enum class AssetStatus { SUCCESS, FAILURE }
