/*
 * Reports missing-data findings by logging a fixed error headline, then each entry's string form
 * at error level.
 */
package net.sylarel.notary.standalonejpa.monitoringagent

import net.sylarel.core.utilities.contextLogger

class MissingDataLoggingHandler: MissingDataHandler {

    companion object {
        private val logger = contextLogger()
    }

    /**
     * An empty list still logs the headline.
     */
    override fun handle(missingData: List<MissingData>) {
        logger.error("Consumed transaction data missing from DB!")
        missingData.forEach {
            logger.error(it.toString())
        }
    }

}
