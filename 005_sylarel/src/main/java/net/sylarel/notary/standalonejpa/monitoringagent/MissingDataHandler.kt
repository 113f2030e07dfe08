/*
 * Receives a batch of missing-data findings; implementations decide how to react.
 */
package net.sylarel.notary.standalonejpa.monitoringagent

interface MissingDataHandler {
    fun handle(missingData: List<MissingData>)
}
