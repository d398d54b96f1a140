/*
 * Hosts the Compose UI in one activity and wires it up. AvlodonHost hands the screens the view
 * model's onAction and requestStatus, two dialogs, the system VPN settings, Telegram opening and
 * the version name. The subscription dialog and the per-app dialog read and write MmkvManager
 * directly, and saving a subscription then asks the view model to update subscriptions.
 */
package com.belvetec.ang.ui.main

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.avlodon.AvlodonApp
import com.belvetec.ang.ui.avlodon.AvlodonConfig
import com.belvetec.ang.ui.avlodon.AvlodonHost
import com.belvetec.ang.ui.avlodon.t
import java.util.UUID

class MainActivity : AppCompatActivity() {
    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // runCatching covers startActivity, which throws when no activity handles the settings
        // intent. versionName may be null, hence orEmpty.
        val host = AvlodonHost(
            onAction = vm::onAction,
            openAdvanced = ::openAdvanced,
            openPerApp = ::openPerApp,
            openVpnSystemSettings = { runCatching { startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) } },
            openTelegram = { AvlodonConfig.openTelegram(this, it) },
            versionName = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty(),
            requestStatus = vm::requestStatus,
        )
        // Auto-connect runs only on a fresh start, not when the activity is recreated with saved
        // state. It also needs isRunning to be false, so the toggle isn't sent for a service
        // already running.
        if (savedInstanceState == null && AvlodonConfig.autoConnect && !vm.uiState.value.isRunning) {
            vm.onAction(MainAction.ToggleService)
        }
        setContent { AvlodonApp(vm, host) }
    }

    /** The subscription's name and URL; saving stores it (a new guid the first time) and updates it. */
    private fun openAdvanced() {
        // Only the first subscription in decodeSubscriptions' guid order is edited. With none
        // stored, both fields start empty.
        val sub = MmkvManager.decodeSubscriptions().firstOrNull()
        val name = EditText(this).apply { hint = t("Название", "Ном"); setText(sub?.subscription?.remarks) }
        val url = EditText(this).apply { hint = "URL"; setText(sub?.subscription?.url) }
        AlertDialog.Builder(this)
            .setTitle(t("Подписка", "Обуна"))
            .setView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(name); addView(url) })
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val item = (sub?.subscription ?: SubscriptionItem()).apply {
                    remarks = name.text.toString().trim()
                    this.url = url.text.toString().trim()
                }
                // A random guid is made only when no subscription exists yet, so later saves
                // overwrite that same one.
                MmkvManager.encodeSubscription(sub?.guid ?: UUID.randomUUID().toString(), item)
                vm.onAction(MainAction.UpdateSubscriptions)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** The installed apps, each on or off; the ones on are all that the VPN carries (none on: every app). */
    private fun openPerApp() {
        // Sorted by label. The names and checks are both built from this one list, so index i in
        // the callback points back into it.
        val apps = packageManager.getInstalledApplications(0)
            .map { it.packageName to it.loadLabel(packageManager).toString() }.sortedBy { it.second }
        // Checks change only this copy; it is saved on OK and dropped on cancel.
        val chosen = MmkvManager.decodePerAppSet().toMutableSet()
        AlertDialog.Builder(this)
            .setTitle(t("Приложения через VPN", "Барномаҳо тавассути VPN"))
            .setMultiChoiceItems(
                apps.map { it.second }.toTypedArray(),
                apps.map { it.first in chosen }.toBooleanArray(),
            ) { _, i, on -> if (on) chosen += apps[i].first else chosen -= apps[i].first }
            .setPositiveButton(android.R.string.ok) { _, _ -> MmkvManager.encodePerAppSet(chosen) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
