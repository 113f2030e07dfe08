/*
 * Function object that wraps a transition executor in a PrintingInterceptor.
 */
package net.sylarel.node.services.statemachine

import net.sylarel.node.services.statemachine.interceptors.PrintingInterceptor

private object ToPrintingInterceptor : (TransitionExecutor) -> PrintingInterceptor {
    override fun invoke(transitionExecutor: TransitionExecutor): PrintingInterceptor = PrintingInterceptor(transitionExecutor)
}
