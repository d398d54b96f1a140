/*
 * Every request a screen can make of MainViewModel, each passed to its onAction; two carry the id
 * they act on.
 */
package com.belvetec.ang.ui.main

/** What the screens ask of [MainViewModel]. */
sealed class MainAction {
    object ToggleService : MainAction()
    class SelectGroup(val id: String) : MainAction()
    class SelectServer(val guid: String) : MainAction()
    object UpdateSubscriptions : MainAction()
    object TestCurrentServer : MainAction()
    object TestAllServers : MainAction()
}
