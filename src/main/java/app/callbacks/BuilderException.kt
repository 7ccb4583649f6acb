/*
 * Exception with a fixed message, for a build that lacks required parts.
 */
package app.callbacks

class BuilderException : Exception("Need all the objects to construct the object")
