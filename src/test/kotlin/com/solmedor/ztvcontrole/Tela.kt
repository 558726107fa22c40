/*
 * Launches the app's launcher activity under Robolectric and reads and clicks its Compose screen
 * through the unmerged semantics tree. Each call rebuilds the tree from the window, so it sees the
 * latest recomposition. The constructor and clicar both end in esperar, which idles the main
 * looper before the next check.
 */
package com.solmedor.ztvcontrole

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Opens the app as the launcher does and drives its Compose screen through the semantics tree. */
class Tela {
    val controle: ActivityController<MainActivity>

    init {
        val app = RuntimeEnvironment.getApplication()
        // Fails with a null error if the manifest declares no launcher activity; the class built
        // is whatever that entry names, cast to MainActivity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val classe = Class.forName(intent.component!!.className) as Class<MainActivity>
        controle = Robolectric.buildActivity(classe, intent).setup()
        esperar()
    }

    private fun raiz(): SemanticsNode {
        // Depth-first search from the decor view for the first Compose root view; the !! below
        // fails if there is none.
        fun busca(v: View): RootForTest? = v as? RootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { busca(g.getChildAt(it)) } }
        return busca(controle.get().window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode
    }

    /**
     * Pre-order flattening, so each parent comes before its children.
     */
    private fun nos(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nos(it) }

    private fun textos(n: SemanticsNode) =
        nos(n).flatMap { no -> no.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun textos() = textos(raiz())

    fun clicar(rotulo: String) {
        // A clickable node matches when its own subtree's texts are exactly the label, so a button
        // is found through its inner Text; first throws if nothing matches.
        nos(raiz()).first { SemanticsActions.OnClick in it.config && textos(it) == listOf(rotulo) }
            .config[SemanticsActions.OnClick].action!!()
        esperar()
    }

    /** Runs the main looper until [texto] shows (the network work finishes on its own threads). */
    fun esperar(texto: String? = null) {
        // Gives up after ten seconds; with texto null it returns after the first 50 ms idle pass.
        val fim = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (texto == null || texto in textos()) return
            // Lets the app's background network threads progress between looper passes.
            Thread.sleep(20)
        } while (System.currentTimeMillis() < fim)
        fail("\"$texto\" não apareceu em ${textos()}")
    }
}
