/*
 * Names one campaign within one SDK instance; two metas are equal when both ids match.
 */
package meta

data class InAppConfigMeta(val instanceId: String, val campaignId: String)
