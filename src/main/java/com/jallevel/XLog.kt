/*
 * Sets up Log4j2 in code when the object is first accessed. It creates a console appender named
 * stdout with a timestamped pattern layout and attaches it to a root logger at level ALL. Because
 * getLogger is a member, the first logger request always runs this setup first.
 */
package com.jallevel

import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.config.ConfigurationFactory
import org.apache.logging.log4j.core.config.Configurator

object XLog {
    init {
        ConfigurationFactory.newConfigurationBuilder().run {
            newAppender("stdout", "Console")
                .add(newLayout("PatternLayout").apply {
                    addAttribute(
                        "pattern",
                        "%d{yyyy-MM-dd HH:mm:ss.SSS} [%t] %logger{36} %-5level: %msg%n%throwable"
                    )
                })
                .also { add(it) }
            newRootLogger(Level.ALL)
                .add(newAppenderRef("stdout"))
                .also { add(it) }
            // The built configuration is applied before any logger is handed out.
            Configurator.initialize(build())
        }
    }

    fun getLogger(name: String) = LogManager.getLogger(name)
}
