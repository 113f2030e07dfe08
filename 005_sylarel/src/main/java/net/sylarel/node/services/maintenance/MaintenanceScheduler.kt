package net.sylarel.node.services.maintenance

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import net.sylarel.core.CordaException
import net.sylarel.core.utilities.contextLogger
import net.sylarel.ext.api.maintenance.MaintenanceTask
import net.sylarel.node.CordaClock
import net.sylarel.node.internal.ConfigurationException
import net.sylarel.node.services.config.MaintenanceMode
import net.sylarel.node.utilities.MessageCleanupParams
import net.sylarel.nodeapi.internal.persistence.CordaPersistence
import java.time.Duration
import java.util.Date
import java.util.ServiceLoader
import java.util.TimeZone
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * An implementation of Maintenance Scheduling for a Corda Node.
 * See the Corda Enterprise Configuration documentation for more details.
 * There is one instance of the Maintenance Scheduler for each node.
 * 1. Validation of configuration
 * 2. Scheduling of Maintenance Tasks
 * 3. Running of Tasks
 */
open class MaintenanceScheduler(val config: MaintenanceMode, val messageIdConfig: MessageCleanupParams, val rawConfig: Config,
                                val database: CordaPersistence, val platformClock: CordaClock) : Callable<Any?> {
    private var durationSeconds : Long = 0L
    private val generator : CronSequencer
    private val scheduledExecutor : ScheduledExecutorService
    /**
     * Set during construction by validateGeneralConfig, so it is initialised before any
     * scheduling.
     */
    lateinit var nextMaintenanceWindow : Date

    companion object {
        const val DEFAULT_CRON_TIMEZONE = "UTC"

        const val ENTERPRISE_CONFIG_ROOT = "enterpriseConfiguration"
        const val MAINTENANCE_CONFIG_SECTION = "maintenanceMode"

        const val MESSAGE_ID_CLEANUP_SUB_SECTION_NAME = "messageIdCleanup"
        const val MESSAGE_ID_CLEANUP_GENERAL_RETENTION_DAYS_CFG_NAME = "generalRetentionPeriodInDays"
        const val MESSAGE_ID_CLEANUP_SENDER_RETENTION_RECS_CFG_NAME = "senderRetentionWindowInRecords"
        const val MESSAGE_ID_CLEANUP_SENDER_RETENTION_DAYS_CFG_NAME = "senderRetentionPeriodInDays"

        val logger = contextLogger()
    }

    init {
        // One thread, so maintenance runs are serialised.
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor()
        durationSeconds = config.duration.seconds
        try {
            val timeZone = TimeZone.getTimeZone(DEFAULT_CRON_TIMEZONE)
            // The cron schedule is always read in UTC, whatever the node's time zone.
            generator = CronSequencer(config.schedule, timeZone)
        } catch (ex : IllegalArgumentException) {
            logger.error("Failed to parse config item [$ENTERPRISE_CONFIG_ROOT.$MAINTENANCE_CONFIG_SECTION.schedule]: ${ex.message}. " +
                    "Please refer to the node configuration documentation for maintenance mode.")
            // Rethrown so that construction fails on an unparsable schedule.
            throw ex
        }
        validateGeneralConfig()
    }

    /**
     * Called from init. Calling it again resets nextMaintenanceWindow to the first window after
     * now.
     */
    fun validateGeneralConfig() {
        checkDuration()
        // this is just to make sure the schedule is valid
        nextMaintenanceWindow = generator.next(getNow())
        // produce some useful info on when the maintenance windows will take place
        val windowChecker = MaintenanceWindowChecker()
        val res = windowChecker.checkUpcomingEventsForNextWeek(getNow(), config.duration, generator)
        val nextStr = MaintenanceWindowChecker.formatAsUTC(nextMaintenanceWindow)
        logger.info("Maintenance Schedule '${config.schedule}', max duration is $durationSeconds second(s), next window starts at $nextStr, " +
                "number of windows in next week ${res.numEventsInNextWeek}")
    }

    fun startMaintenanceSchedule() {
        if (logger.isDebugEnabled) logger.debug("Starting Maintenance Scheduling.")
        scheduleNextEvent()
    }

    fun stopMaintenanceSchedule() {
        // Interrupts a running task and drops the pending run. A shut-down executor cannot be
        // reused, so scheduling cannot be restarted on this instance.
        scheduledExecutor.shutdownNow()
    }

    private fun checkDuration() {
        // Negative durations are rejected. Zero is accepted as an open-ended window.
        if (durationSeconds < 0L) {
            // should not happen as the property has already been validated?
            val msg = "MaintenanceScheduler [$ENTERPRISE_CONFIG_ROOT.$MAINTENANCE_CONFIG_SECTION.duration]: Invalid duration '${config.duration}': " +
                    "Expecting a number followed by an optional time unit suffix " +
                    "(e.g. 'M' for minutes, 'H' for hours etc.) that defaults to seconds. The specified duration was negative. " +
                    "Please refer to the node configuration documentation for maintenance mode for additional information."
            throw ConfigurationException(msg)
        }
        if (durationSeconds == 0L) {
            logger.warn("[$ENTERPRISE_CONFIG_ROOT.$MAINTENANCE_CONFIG_SECTION.duration]: Zero duration was specified so the maintenance " +
                    "window will be open ended.")
        }
    }

    private fun getMessageIdCleanupConfig() : Config {
        // putting it into a Map and then parsing it into a config is a bit hacky but it is the least painful way of constructing a config object!
        val msgIdConfig = mutableMapOf<String, Any>()
        msgIdConfig[MESSAGE_ID_CLEANUP_GENERAL_RETENTION_DAYS_CFG_NAME] = messageIdConfig.generalRetentionPeriodInDays
        msgIdConfig[MESSAGE_ID_CLEANUP_SENDER_RETENTION_RECS_CFG_NAME] = messageIdConfig.senderRetentionWindowInRecords
        msgIdConfig[MESSAGE_ID_CLEANUP_SENDER_RETENTION_DAYS_CFG_NAME] = messageIdConfig.senderRetentionPeriodInDays
        return ConfigFactory.parseMap(msgIdConfig)
    }

    // get the task specific configuration
    private fun getTaskSpecificConfig(taskConfigSubSection : String) : Config {
        // This sub-section is built from messageIdConfig and never read from rawConfig.
        if (taskConfigSubSection == MESSAGE_ID_CLEANUP_SUB_SECTION_NAME) {
            // special handling for the legacy message id cleanup config
            return getMessageIdCleanupConfig()
        }
        // Typesafe Config throws if enterpriseConfiguration, maintenanceMode or the named
        // sub-section is missing.
        val enterpriseConfig = rawConfig.getObject(ENTERPRISE_CONFIG_ROOT)
        val maintenanceModeConfig = enterpriseConfig.toConfig().getObject(MAINTENANCE_CONFIG_SECTION)
                .toConfig()
        // An empty sub-section name gives the task the whole maintenanceMode section.
        return if (taskConfigSubSection.isEmpty()) {
            maintenanceModeConfig
        } else {
            maintenanceModeConfig.getObject(taskConfigSubSection).toConfig()
        }
    }

    // may be called by the scheduler again if the node is still in maintenance window when
    // the next scheduled date/time rolls around e.g. restart and window overlap, or clock
    // changes. In that situation the maintenance tasks will have been already been run.
    // Performs maintenance, then schedules the next event once complete.
    override fun call() {
        val checker = MaintenanceWindowChecker()
        checker.checkCurrentEvent(nextMaintenanceWindow, config.duration, generator)
        // run the maintenance tasks
        runMaintenanceTasks()
        // Must run before scheduleNextEvent, which overwrites nextMaintenanceWindow.
        warnIfEventsMissed()
        scheduleNextEvent()
    }

    // check if we rolled into another window and warn about it
    private fun warnIfEventsMissed() {
        // Compares the schedule point after the window that just ran with the one after now. Every
        // point in between was passed while tasks were running. For example, with an hourly
        // schedule, a 02:00 window and tasks finishing at 04:30, this is 03:00 against 05:00, so
        // 03:00 and 04:00 are reported.
        var nextBySchedule = generator.next(nextMaintenanceWindow).time
        val nextActual = generator.next(getNow()).time
        val finStr = MaintenanceWindowChecker.formatAsUTC(getNow())
        while (nextBySchedule < nextActual) {
            val prevStr = MaintenanceWindowChecker.formatAsUTC(nextMaintenanceWindow)
            val nextStr = MaintenanceWindowChecker.formatAsUTC(Date(nextBySchedule))
            logger.warn("The maintenance window scheduled to run at $nextStr was missed due to an " +
                    "earlier window at $prevStr not finishing until $finStr")
            nextBySchedule = generator.next(Date(nextBySchedule)).time
        }
    }

    private fun scheduleNextEvent() {
        val now = getNow()
        // advance scheduled event in case it has passed
        while (now.time >= nextMaintenanceWindow.time) {
            nextMaintenanceWindow = generator.next(now)
        }
        // Always positive, because the loop above exits only once the window lies after now. For
        // example, now 10:00:00.000 and window 10:05:00.000 give a delay of 300000 ms.
        val nextEvent = nextMaintenanceWindow.time - now.time
        if (logger.isDebugEnabled) logger.debug("Scheduling next event at ${Date(nextMaintenanceWindow.time)}: Time until that is $nextEvent")
        // Schedules this same Callable, so each run of call() books the next one. The
        // single-threaded executor means runs never overlap.
        scheduledExecutor.schedule(this, nextEvent, TimeUnit.MILLISECONDS)
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------
    // Tasks
    //
    // These are implementations of a generic run of maintenance tasks, they will be given a configuration
    // representing their own portion of configuration (the things under tasks)
    // There should be a maintenance task for each configuration section, this is used to map configuration options to a a specific maintenance task.
    // 1. Interrogate the Java ServiceLoader to find all Maintenance Task implementations
    // 2. Run each task if present.
    // The configuration will be more readable for the user if the tasks are ordered in the right way in the configuration. However the Tasks must still
    // be run in a special order so each task provides a priority that determines the run order
    //--------------------------------------------------------------------------------------------------------------------------------------------

    // Validate task specific configuration.
    // @throws CordaException if there are configuration errors. All error results are aggregated into one exception as the tasks will not be started unless
    //   all config is OK so the user will need to know all config errors at this point.
    fun validateTaskSpecificConfig() {
        // obtain the set of tasks implementations that can be run
        val tasks = getOrderedTaskList()
        if (tasks.isEmpty()) {
            if (logger.isDebugEnabled) logger.debug("There are no maintenance tasks to validate configuration for.")
            return
        }
        if (logger.isDebugEnabled) { logger.debug("Validating config for maintenance tasks (${tasks.size} off):") }
        var taskIndex = 0
        val errorMessages = mutableListOf<String>()
        for (task in tasks) {
            val taskConfigSubSection = task.configSubSectionName
            val taskName = task.taskName
            val index = taskIndex++
            try {
                // this will throw an exception if the config, or its sub-section, cannot be validated
                val taskSpecificConfig = getTaskSpecificConfig(taskConfigSubSection)
                task.validateConfiguration(taskSpecificConfig)
                if (logger.isDebugEnabled) { logger.debug("Maintenance task $index: '$taskName': Config OK.") }
            }
            catch (ex: Throwable) {
                logger.error("Maintenance task $index: '$taskName': Config Validation Failed: ${ex.message}")
                errorMessages.add("task $taskName: ${ex.message}")
            }
        }
        // if the configuration is invalid throw an error
        val numErrs = errorMessages.size
        // A single error is thrown with its own message. Several errors are joined with ", " into
        // one exception.
        if (numErrs == 1) {
            throw CordaException(errorMessages[0])
        }
        else if (numErrs > 1) {
            val combinedMsgs = errorMessages.joinToString()
            throw CordaException("The following errors (${errorMessages.size} off) were encountered during maintenance task config validation: $combinedMsgs")
        }
        if (logger.isDebugEnabled) { logger.debug("Maintenance task specific configuration validated OK.") }
    }

    // Execute the maintenance tasks.
    // Warn if the tasks take longer than the allocated duration.
    // A duration of zero is interpreted as an open ended time window.
    private fun runMaintenanceTasks() {
        // nanoTime is used for timing because it is unaffected by changes to the platform clock.
        val start = System.nanoTime()
        runMaintenanceTaskImpl()
        val end = System.nanoTime()
        // calculate duration of tasks
        val duration = Duration.ofNanos(end - start)
        // Duration.seconds truncates, so an overrun needs a whole extra second. With a 60 s
        // duration, a 60.9 s run reports 60 and gives no warning.
        val durationTaken = duration.seconds
        // A zero duration means open ended, so no overrun warning is ever given.
        if ((durationSeconds > 0) && (durationTaken > durationSeconds)) {
            logger.warn("Maintenance tasks actual duration of $durationTaken seconds exceeded the duration allocated for tasks of $durationSeconds seconds.")
        }
        else {
            if (logger.isDebugEnabled) logger.debug("Maintenance tasks took $durationTaken seconds to run.")
        }
    }

    // Run all maintenance tasks
    private fun runMaintenanceTaskImpl() {
        // obtain the set of tasks implementations that can be run
        val tasks = getOrderedTaskList()
        if (tasks.isEmpty()) {
            logger.info("There are no maintenance tasks to run.")
            return
        }
        logger.info("Running maintenance tasks (${tasks.size} off).")
        for (task in tasks) {
            val taskConfigSubSection = task.configSubSectionName
            val taskSpecificConfig = getTaskSpecificConfig(taskConfigSubSection)
            val taskName = task.taskName
            logger.info("Running maintenance task [$taskName].")
            try {
                // run task with its specific config (may be empty)
                task.runTask(taskSpecificConfig, database, platformClock)
                logger.info("Finished maintenance task [$taskName].")
            } catch (ex: Throwable) {
                // if any exceptions have been thrown then that is unexpected behaviour and should not cause the node to stop as it will cause regular
                // downtime if it happens all the time on every node. So log and continue for now but nodes will still continue to fail if there is a
                // structural problem which needs to be fixed!
                logger.error("Maintenance task [$taskName]: failed: ${ex.message}", ex)
            }
        }
    }

    private fun getNow() : Date {
        // Follows the node's platform clock rather than the system clock, at millisecond
        // precision.
        return Date(platformClock.instant().toEpochMilli())
    }

    private fun getOrderedTaskList() : MutableList<MaintenanceTask> {
        val tasks = loadMaintenanceTasks()
        val orderedTasks = mutableListOf<MaintenanceTask>()
        for (task in tasks) {
            orderedTasks.add(task)
        }
        if (orderedTasks.size > 1) {
            // Sorts ascending, so a lower taskPriority runs first. The sort is stable, so equal
            // priorities keep ServiceLoader order.
            orderedTasks.sortBy { it.taskPriority }
        }
        return orderedTasks
    }

    // try/catch ensures the exception won't cause the whole module to fail.
    protected open fun loadMaintenanceTasks() : List<MaintenanceTask> {
        var tasks : List<MaintenanceTask>
        try {
            // Providers are loaded on every call, so validation and each run get freshly created
            // task instances. A failure while loading any provider leaves no tasks at all.
            tasks = ServiceLoader.load(MaintenanceTask::class.java).toList()
        }
        catch (ex: Throwable) {
            logger.warn("Exception loading maintenance tasks: ${ex.message}", ex)
            // return an empty set
            tasks = mutableListOf()
        }
        return tasks
    }

}
