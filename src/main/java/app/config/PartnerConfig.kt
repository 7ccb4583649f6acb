/*
 * Empty configuration type that AppConfig and the builders hold without reading fields.
 */
package app.config

class PartnerConfig
