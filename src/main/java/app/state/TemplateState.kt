/*
 * Labels for the stages of template processing, with FILL and FAIL as outcomes.
 */
package app.state

enum class TemplateState { INIT, PROCESSING, FILL, FAIL }
