/*
 * Draws the tabs, the pages laid over them and the parts they share, all in Compose. Each tab
 * reads one AvState and passes taps on in three ways. Server actions go to the view model through
 * host.onAction as MainAction values. Moves between tabs and pages go through nav, and outside
 * screens open through host's callbacks. Switches, favourites, theme and language are read and
 * written directly in AvlodonConfig, AvTheme and AvLang, with a remembered copy so a row redraws
 * at once. TabColumn, GlassCard and the smaller parts keep spacing, sizes and colours alike on
 * every screen.
 */
package com.belvetec.ang.ui.avlodon

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.ui.main.MainAction

/* ─────────── Tabs ─────────── */

@Composable
internal fun HomeScreen(state: AvState, host: AvlodonHost, nav: AvNav) {
    TabColumn(AvTab.Home.label) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The orb only shows the phase; tapping it calls nav.toggle and changes nothing here.
            ConnectOrb(state.phase, onToggle = nav.toggle)
        }
        Text(
            when (state.phase) {
                VpnPhase.Off -> t("Отключено", "Хомӯш")
                VpnPhase.Connecting -> t("Подключение…", "Пайвастшавӣ…")
                VpnPhase.On -> t("Подключено", "Пайваст")
            },
            Modifier.fillMaxWidth(), color = if (state.phase == VpnPhase.On) Av.success else Av.text,
            fontSize = 20.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
        )
        // The session timer appears only while the phase is On.
        if (state.phase == VpnPhase.On) Caption(formatTimer(state.sessionSec), Modifier.fillMaxWidth(), center = true)
        val server = state.selected
        // The whole card is a shortcut to the Servers tab, even when no server is selected.
        GlassCard(Modifier.glassPress { nav.go(AvTab.Servers) }) {
            if (server == null) {
                Caption(t("Нет доступных серверов", "Сервери дастрас нест"))
            } else {
                ServerLine(server)
                // Uses currentPing once known. Without it, the label shows a checking word while
                // On and a dash otherwise.
                Caption(
                    t("Пинг: ", "Пинг: ") + (state.currentPing?.let(::pingText)
                        ?: if (state.phase == VpnPhase.On) t("проверка…", "санҷиш…") else "—"),
                )
            }
        }
    }
}

@Composable
internal fun ServersScreen(state: AvState, host: AvlodonHost, nav: AvNav) {
    // Favourites live in storage; this copy recomposes the stars when one is toggled.
    var favorites by remember { mutableStateOf(AvlodonConfig.favorites()) }
    TabColumn(AvTab.Servers.label) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each button is disabled while its job runs, so a second tap can't start it again,
            // and its label switches to the progress wording.
            PillButton(
                if (state.testing) t("Проверка…", "Санҷиш…") else t("Проверить все", "Санҷиши ҳама"),
                Modifier.weight(1f), enabled = !state.testing,
            ) { host.onAction(MainAction.TestAllServers) }
            PillButton(
                if (state.loading) t("Обновление…", "Навсозӣ…") else t("Обновить", "Навсозӣ"),
                Modifier.weight(1f), enabled = !state.loading,
            ) { host.onAction(MainAction.UpdateSubscriptions) }
        }
        if (state.servers.isEmpty()) Caption(t("Нет доступных серверов", "Сервери дастрас нест"))
        for (server in state.servers) {
            // Compared by guid; with no selected server no card glows.
            val chosen = server.guid == state.selected?.guid
            GlassCard(
                Modifier.glassPress { host.onAction(MainAction.SelectServer(server.guid)) },
                glow = if (chosen) Av.cyan else null,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1 pushes the ping and the star to the right edge whatever the title's
                    // length.
                    Box(Modifier.weight(1f)) { ServerLine(server) }
                    Text(pingText(server.ping), color = pingColor(server.ping), fontSize = 13.sp)
                    // Tapping the star writes the toggle to storage and keeps the returned value
                    // as the local copy, so its colour updates.
                    Icon(
                        AvIcons.star,
                        t("Избранное", "Интихобшуда"),
                        Modifier.padding(start = 10.dp).size(24.dp).clip(CircleShape)
                            .glassPress { favorites = AvlodonConfig.toggleFavorite(server.guid) },
                        if (server.guid in favorites) Av.warn else Av.textDim,
                    )
                }
            }
        }
    }
}

@Composable
internal fun StatsScreen(state: AvState, host: AvlodonHost, nav: AvNav) {
    TabColumn(AvTab.Stats.label) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            GlassCard(Modifier.weight(1f)) {
                Caption(t("Загрузка", "Боргирӣ"))
                Value(formatSpeed(state.down))
            }
            GlassCard(Modifier.weight(1f)) {
                Caption(t("Отдача", "Фиристодан"))
                Value(formatSpeed(state.up))
            }
        }
        GlassCard {
            Caption(t("Трафик за сессию", "Трафики ҷаласа"))
            Value("↓ ${formatBytes(state.sessionDown)}   ↑ ${formatBytes(state.sessionUp)}")
            Caption(t("Время сессии", "Вақти ҷаласа"))
            Value(formatTimer(state.sessionSec))
        }
        GlassCard {
            Caption(t("Скорость загрузки", "Суръати боргирӣ"))
            // The last 40 samples, scaled to the largest; a flat line until two samples exist.
            Canvas(Modifier.fillMaxWidth().height(120.dp).padding(top = 8.dp)) {
                val h = state.history
                // Clamped to at least 1 so the division never is by zero; an all-zero history runs
                // along the bottom. Example: history [0, 2, 4] gives max 4, and the value 2 sits
                // at half the height.
                val max = (h.maxOrNull() ?: 0f).coerceAtLeast(1f)
                // Dividing by 39 puts the 40th sample on the right edge; a shorter history fills
                // only from the left.
                val step = size.width / 39f
                val path = Path()
                h.forEachIndexed { i, v ->
                    val p = Offset(i * step, size.height * (1f - v / max))
                    // The first sample starts the path; each later one is joined to the one
                    // before.
                    if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
                }
                // The baseline is drawn even when the history is empty.
                drawLine(Av.line, Offset(0f, size.height), Offset(size.width, size.height), 1.dp.toPx())
                drawPath(path, Av.cyan, style = Stroke(2.dp.toPx()))
            }
        }
    }
}

@Composable
internal fun PlansScreen(state: AvState, host: AvlodonHost, nav: AvNav) {
    TabColumn(AvTab.Plans.label) {
        val usage = state.usage
        GlassCard {
            // Both the usage and the day count must be present, or the no-data text is shown.
            val days = daysLeft(usage)
            if (usage == null || days == null) {
                Caption(t("Нет данных о подписке", "Маълумот дар бораи обуна нест"))
            } else {
                Caption(t("Осталось", "Боқӣ монд"))
                Value("$days ${daysWord(days)}")
                Caption(t("до ", "то ") + expireDate(usage))
            }
        }
        if (usage != null) {
            GlassCard {
                Caption(t("Трафик", "Трафик"))
                // Used traffic counts both directions.
                val used = usage.upload + usage.download
                // A total of 0 or less shows ∞, and the bar below is left out.
                Value(formatBytes(used) + " " + t("из", "аз") + " " + (if (usage.total > 0) formatBytes(usage.total) else "∞"))
                if (usage.total > 0) {
                    Box(Modifier.padding(top = 8.dp).fillMaxWidth().height(6.dp).clip(CircleShape).background(Av.line)) {
                        // The fill is clamped to 0..1. Example: 5 GB used of 10 GB fills half,
                        // while 15 GB of 10 GB gives 1.5 and fills the whole bar.
                        Box(Modifier.fillMaxWidth((used.toFloat() / usage.total).coerceIn(0f, 1f)).fillMaxHeight().background(Av.cyan))
                    }
                }
            }
        }
        PillButton(t("Продлить в боте", "Дар бот дароз кардан"), Modifier.fillMaxWidth(), onClick = nav.bot)
    }
}

@Composable
internal fun SettingsScreen(host: AvlodonHost, nav: AvNav) {
    // Read once when first composed. Each switch writes AvlodonConfig first, then this copy, so
    // the row redraws.
    var failover by remember { mutableStateOf(AvlodonConfig.autoFailover) }
    var autoConnect by remember { mutableStateOf(AvlodonConfig.autoConnect) }
    var startOnBoot by remember { mutableStateOf(AvlodonConfig.startOnBoot) }
    TabColumn(AvTab.Settings.label) {
        GlassCard {
            Caption(t("Тема", "Мавзӯъ"))
            // Must stay in the same order as the labels below. A mode not in the list gives index
            // -1, coerced to 0, so the first segment shows.
            val modes = listOf("system", "light", "dark")
            GlassSegmented(
                listOf(t("Системная", "Системавӣ"), t("Светлая", "Равшан"), t("Тёмная", "Торик")),
                modes.indexOf(AvTheme.mode).coerceAtLeast(0),
                { AvTheme.set(modes[it]) },
                Modifier.fillMaxWidth().padding(top = 8.dp),
            )
            Caption(t("Язык", "Забон"), Modifier.padding(top = 12.dp))
            GlassSegmented(
                listOf("Русский", "Тоҷикӣ"),
                if (AvLang.tj) 1 else 0,
                { AvLang.set(if (it == 1) "tg" else "ru") },
                Modifier.fillMaxWidth().padding(top = 8.dp),
            )
        }
        GlassCard {
            SwitchRow(t("Автопереключение сервера", "Ивази худкори сервер"), failover) {
                AvlodonConfig.autoFailover = it; failover = it
            }
            SwitchRow(t("Автоподключение", "Пайвасти худкор"), autoConnect) {
                AvlodonConfig.autoConnect = it; autoConnect = it
            }
            SwitchRow(t("Запуск при загрузке", "Оғоз ҳангоми боршавӣ"), startOnBoot) {
                AvlodonConfig.startOnBoot = it; startOnBoot = it
            }
        }
        GlassCard {
            // The first three rows hand off to host callbacks. The last two open pages through
            // nav.open.
            LinkRow(t("Расширенные настройки", "Танзимоти иловагӣ"), host.openAdvanced)
            LinkRow(t("Приложения через VPN", "Барномаҳо тавассути VPN"), host.openPerApp)
            LinkRow(t("Системные настройки VPN", "Танзимоти системавии VPN"), host.openVpnSystemSettings)
            LinkRow(t("Поддержка", "Дастгирӣ")) { nav.open(AvPage.Support) }
            LinkRow(t("О приложении", "Дар бораи барнома")) { nav.open(AvPage.About) }
        }
        Caption(t("Версия ", "Версия ") + host.versionName, Modifier.fillMaxWidth(), center = true)
    }
}

/* ─────────── Pages ─────────── */

/** The page over the tabs: a back button, the page's title and its content. */
@Composable
internal fun ContentSheet(page: AvPage, host: AvlodonHost, nav: AvNav) {
    // Fills the screen with the background colour, so the tabs underneath are covered.
    Column(
        Modifier
            .fillMaxSize()
            .background(Av.bg)
            .statusBarsPadding()
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GlassSurface(
                Modifier.size(44.dp).glassPress(onClick = nav.back),
                CircleShape,
                content = ComposableSingletonsAvlodonScreens.backIcon,
            )
            // About has its own title; any other page gets the support title.
            Text(
                if (page == AvPage.About) t("О приложении", "Дар бораи барнома") else t("Сообщество и поддержка", "Ҷомеа ва дастгирӣ"),
                Modifier.padding(start = 14.dp), color = Av.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(16.dp))
        // Pages other than these two draw only the header.
        when (page) {
            AvPage.Support -> SupportScreen(nav)
            AvPage.About -> AboutScreen(host.versionName)
            else -> {}
        }
    }
}

@Composable
internal fun SupportScreen(nav: AvNav) {
    GlassCard {
        LinkRow(t("Поддержка в Telegram", "Дастгирӣ дар Telegram"), nav.support)
        LinkRow(t("Бот подписки", "Боти обуна"), nav.bot)
    }
}

@Composable
internal fun AboutScreen(versionName: String) {
    Column(Modifier.fillMaxWidth().padding(top = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Canvas(Modifier.size(120.dp)) { drawAvlodonMark(Offset.Zero, size.minDimension, Av.text, Av.cyan) }
        Value("AVLODON VPN")
        Caption(t("Версия ", "Версия ") + versionName)
    }
}

/* ─────────── Parts ─────────── */

/** A tab's scrolling column, clear of the status bar above and the nav bar below. */
@Composable
private fun TabColumn(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The status bar and side padding sit inside the scroll, so they scroll with the content.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).statusBarsPadding()
            .padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, color = Av.text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

@Composable
private fun GlassCard(modifier: Modifier = Modifier, glow: Color? = null, content: @Composable ColumnScope.() -> Unit) {
    // Every card spans the full width with 22 dp corners, and glow, when given, is passed straight
    // on.
    GlassSurface(modifier.fillMaxWidth(), RoundedCornerShape(22.dp), glow = glow) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
    }
}

@Composable
private fun PillButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // A 50 percent corner gives round ends. enabled goes to glassPress as well as the text colour,
    // so a disabled button ignores taps.
    GlassSurface(modifier.height(44.dp).glassPress(enabled, onClick = onClick), RoundedCornerShape(50), tint = Av.blue, tintAlpha = 0.5f) {
        Text(text, Modifier.align(Alignment.Center), color = if (enabled) Av.text else Av.textDim, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun ServerLine(server: AvServer) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(server.flag, fontSize = 24.sp)
        Column(Modifier.padding(start = 12.dp)) {
            Text(server.title, color = Av.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // City and tag are joined, and empty ones are dropped; when both are empty the country
            // is shown. Example: city "A" and tag "" give "A".
            Caption(listOf(server.city, server.tag).filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { server.country })
        }
    }
}

@Composable
private fun SwitchRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), color = Av.text, fontSize = 15.sp)
        GlassSwitch(checked, onChange)
    }
}

@Composable
private fun LinkRow(text: String, onClick: () -> Unit) {
    // glassPress comes before padding, so the padded area is pressable too.
    Row(Modifier.fillMaxWidth().glassPress(onClick = onClick).padding(vertical = 12.dp)) {
        Text(text, Modifier.weight(1f), color = Av.text, fontSize = 15.sp)
        Text("›", color = Av.textDim, fontSize = 18.sp)
    }
}

@Composable
private fun Caption(text: String, modifier: Modifier = Modifier, center: Boolean = false) {
    // Without center, textAlign is null and the Text default alignment applies.
    Text(
        text, modifier, color = Av.textDim, fontSize = 13.sp,
        textAlign = if (center) TextAlign.Center else null,
    )
}

@Composable
private fun Value(text: String) {
    Text(text, color = Av.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * The sign picks the text, in the three cases ServerAffiliationInfo uses: positive is a delay in
 * ms, negative a failed test, and zero no result.
 */
private fun pingText(ms: Long) = when {
    ms > 0 -> "$ms " + t("мс", "мс")
    ms < 0 -> t("нет ответа", "ҷавоб нест")
    else -> "—"
}

/**
 * Colours follow the same three cases as pingText.
 */
private fun pingColor(ms: Long) = when {
    ms > 0 -> Av.success
    ms < 0 -> Av.danger
    else -> Av.textDim
}
