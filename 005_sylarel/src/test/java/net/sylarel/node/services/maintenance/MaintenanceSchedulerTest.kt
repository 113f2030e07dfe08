/*
 * Tests the maintenance scheduler with FirstTask and SecondTask, which append "name:value" entries
 * to the shared runs list. The tests expect the scheduler to validate and run these two tasks in
 * priority order. Each task receives its own config section: FirstTask gets the message id cleanup
 * section built from MessageCleanupParams, and SecondTask gets the whole maintenanceMode block.
 * runs is cleared after each test, so entries from one test never reach the next.
 */
package net.sylarel.node.services.maintenance

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import net.sylarel.core.CordaException
import net.sylarel.ext.api.maintenance.MaintenanceTask
import net.sylarel.node.CordaClock
import net.sylarel.node.internal.ConfigurationException
import net.sylarel.node.services.config.MaintenanceMode
import net.sylarel.node.utilities.MessageCleanupParams
import net.sylarel.nodeapi.internal.persistence.CordaPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration
import java.util.Date

class MaintenanceSchedulerTest {
    private val database = CordaPersistence("jdbc:h2:mem:maintenance", emptySet())
    /**
     * Defaults to a daily window at 03:00:00 (seconds-first cron) lasting one hour. The tasks text
     * is placed inside the maintenanceMode block.
     */
    private fun scheduler(schedule: String = "0 0 3 * * ?", duration: Duration = Duration.ofHours(1), tasks: String = "",
                          cleanup: MessageCleanupParams = MessageCleanupParams(30, 10, 7)) =
        MaintenanceScheduler(MaintenanceMode(schedule, duration), cleanup,
                ConfigFactory.parseString("enterpriseConfiguration.maintenanceMode { $tasks }"), database, CordaClock())

    @After
    fun close() {
        database.close()
        runs.clear()
    }

    @Test
    fun `a bad schedule or a negative duration is refused`() {
        // An unparseable cron fails with IllegalArgumentException, while a negative duration fails
        // with ConfigurationException.
        assertThrows(IllegalArgumentException::class.java) { scheduler(schedule = "every night") }
        assertThrows(ConfigurationException::class.java) { scheduler(duration = Duration.ofSeconds(-1)) }
    }

    @Test
    fun `tasks run in priority order with their own sections, and the next window lies ahead`() {
        // "value = b" sits directly in the maintenanceMode block, which SecondTask reads through
        // its empty sub-section name.
        val scheduler = scheduler(tasks = "value = b")
        assertTrue(scheduler.nextMaintenanceWindow.after(Date()))
        scheduler.validateTaskSpecificConfig()
        scheduler.call()
        scheduler.stopMaintenanceSchedule()
        // FirstTask (priority 1) runs before SecondTask (priority 2). "30" is the general
        // retention period from the default MessageCleanupParams.
        assertEquals(listOf("first:30", "second:b"), runs)
    }

    @Test
    fun `task validation errors combine into one exception`() {
        // There are two failures: a general period of -1 fails FirstTask's positive check, and the
        // "fail" key fails SecondTask. The message counts both as "(2 off)".
        val error = assertThrows(CordaException::class.java) { scheduler(tasks = "fail = true", cleanup = MessageCleanupParams(-1, 10, 7)).validateTaskSpecificConfig() }
        assertTrue(error.message!!.contains("(2 off)"))
    }

    companion object {
        val runs = mutableListOf<String>()
    }
}

/** Reads the message id cleanup section built from [MessageCleanupParams]. */
class FirstTask : MaintenanceTask {
    override val taskName = "first"
    override val taskPriority = 1
    /**
     * Reads the section that the scheduler fills from MessageCleanupParams, so
     * generalRetentionPeriodInDays there comes from the cleanup argument.
     */
    override val configSubSectionName = MaintenanceScheduler.MESSAGE_ID_CLEANUP_SUB_SECTION_NAME
    override fun validateConfiguration(config: Config) = check(config.getInt("generalRetentionPeriodInDays") > 0) { "first refused" }
    override fun runTask(config: Config, database: CordaPersistence, clock: CordaClock) {
        MaintenanceSchedulerTest.runs += "first:${config.getInt("generalRetentionPeriodInDays")}"
    }
}

class SecondTask : MaintenanceTask {
    override val taskName = "second"
    override val taskPriority = 2
    /**
     * An empty sub-section name gives this task the whole maintenanceMode block.
     */
    override val configSubSectionName = ""
    override fun validateConfiguration(config: Config) = check(!config.hasPath("fail")) { "second refused" }
    override fun runTask(config: Config, database: CordaPersistence, clock: CordaClock) {
        MaintenanceSchedulerTest.runs += "second:${config.getString("value")}"
    }
}

