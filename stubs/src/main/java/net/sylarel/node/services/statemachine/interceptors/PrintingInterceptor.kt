// Stands in for the platform's transition interceptor that prints each transition.
package net.sylarel.node.services.statemachine.interceptors

import net.sylarel.node.services.statemachine.TransitionExecutor

class PrintingInterceptor(val delegate: TransitionExecutor) : TransitionExecutor
