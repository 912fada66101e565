import androidx.compose.runtime.internal.StabilityInferred
import co.touchlab.kermit.Logger
import com.sun.jna.Callback
import com.sun.jna.Function
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import java.awt.Component
import java.awt.Window
import java.lang.reflect.Method

@StabilityInferred(parameters = 0)
object WindowPassthrough {
    private val log = Logger.withTag("WindowPassthrough")
    private val isWindows = Platform.isWindows()
    private val isMac = Platform.isMac()

    fun enablePassthrough(window: Window) {
        if (isWindows) enableWindowsPassthrough(window) else if (isMac) enableMacPassthrough(window)
    }

    fun disablePassthrough(window: Window) {
        if (isWindows) disableWindowsPassthrough(window) else if (isMac) disableMacPassthrough(window)
    }

    // ── Windows ────────────────────────────────────────────────────────────────

    private const val GWL_EXSTYLE = -20
    private const val WS_EX_LAYERED = 0x00080000
    private const val WS_EX_TRANSPARENT = 0x00000020
    private const val LWA_ALPHA = 0x00000002

    private fun enableWindowsPassthrough(window: Window) {
        try {
            val hwnd = getHwnd(window) ?: return
            val currentStyle = User32.INSTANCE.GetWindowLong(hwnd, GWL_EXSTYLE)
            val newStyle = currentStyle or WS_EX_LAYERED or WS_EX_TRANSPARENT
            User32.INSTANCE.SetWindowLong(hwnd, GWL_EXSTYLE, newStyle)
            User32.INSTANCE.SetLayeredWindowAttributes(hwnd, 0, 255.toByte(), LWA_ALPHA)
        } catch (_: Throwable) {
            // Best-effort
        }
    }

    private fun disableWindowsPassthrough(window: Window) {
        try {
            val hwnd = getHwnd(window) ?: return
            val currentStyle = User32.INSTANCE.GetWindowLong(hwnd, GWL_EXSTYLE)
            val newStyle = currentStyle and WS_EX_TRANSPARENT.inv()
            User32.INSTANCE.SetWindowLong(hwnd, GWL_EXSTYLE, newStyle)
        } catch (_: Throwable) {
            // Best-effort
        }
    }

    private fun getHwnd(window: Window): WinDef.HWND? {
        return try {
            val peerField = Component::class.java.getDeclaredField("peer")
            peerField.isAccessible = true
            val peer = peerField.get(window) ?: return null
            val getHwndMethod = peer.javaClass.methods.firstOrNull { it.name == "getHWnd" }
            if (getHwndMethod != null) {
                val hwndLong = getHwndMethod.invoke(peer) as Long
                WinDef.HWND(Pointer(hwndLong))
            } else null
        } catch (_: Throwable) {
            null
        }
    }

    // ── macOS (JNA + Objective-C raw) ──────────────────────────────────────────

    private interface ObjC : Library {
        fun objc_getClass(name: String): Long
        fun sel_registerName(name: String): Long
    }

    private val objcLib: ObjC? =
        try { Native.load("objc", ObjC::class.java) as ObjC } catch (_: Throwable) { null }

    private val objcMsgSendFn: com.sun.jna.Function? by lazy {
        try { NativeLibrary.getInstance("objc").getFunction("objc_msgSend") } catch (_: Throwable) { null }
    }

    private fun msgSendLong(receiver: Long, selector: Long, vararg args: Any?): Long {
        val fn = objcMsgSendFn ?: return 0L
        return try {
            val allArgs = arrayOfNulls<Any>(2 + args.size)
            allArgs[0] = Pointer(receiver)
            allArgs[1] = Pointer(selector)
            System.arraycopy(args, 0, allArgs, 2, args.size)
            fn.invokeLong(allArgs)
        } catch (_: Throwable) { 0L }
    }

    private fun msgSendPtr(receiver: Long, selector: Long, vararg args: Any?): Pointer? {
        val result = msgSendLong(receiver, selector, *args)
        return if (result == 0L) null else Pointer(result)
    }

    private fun nsClass(className: String): Long {
        val lib = objcLib ?: return 0L
        return try { lib.objc_getClass(className) } catch (_: Throwable) { 0L }
    }

    private fun sel(name: String): Long {
        val lib = objcLib ?: return 0L
        return try { lib.sel_registerName(name) } catch (_: Throwable) { 0L }
    }

    private fun findOverlayWindowByTitle(): Pointer? {
        return try {
            val nsAppCls = nsClass("NSApplication")
            val sharedSel = sel("sharedApplication")
            val sharedApp = msgSendPtr(nsAppCls, sharedSel) ?: return null

            val windowsSel = sel("windows")
            val windowsArray = msgSendPtr(Pointer.nativeValue(sharedApp), windowsSel) ?: return null

            val countSel = sel("count")
            val count = msgSendLong(Pointer.nativeValue(windowsArray), countSel)
            if (count <= 0) return null

            val objAtIdxSel = sel("objectAtIndex:")
            val titleSel = sel("title")
            val utf8Sel = sel("UTF8String")

            for (i in 0L until count) {
                val nsWindow = msgSendPtr(Pointer.nativeValue(windowsArray), objAtIdxSel, i) ?: continue
                val titlePtr = msgSendPtr(Pointer.nativeValue(nsWindow), titleSel) ?: continue
                val cStrPtr = msgSendPtr(Pointer.nativeValue(titlePtr), utf8Sel) ?: continue
                val title = cStrPtr.getString(0, "UTF-8")
                if ("Overlay" in title) return nsWindow
            }
            null
        } catch (_: Throwable) { null }
    }

    /**
     * Extracts the raw NSWindow pointer from an AWT window.
     * Chain: Window → peer → platformWindow → NSWindow pointer getter
     */
    private fun getNSWindow(window: Window?): Pointer? {
        if (window == null) return null
        return try {
            val peerField = Component::class.java.getDeclaredField("peer")
            peerField.isAccessible = true
            val peer = peerField.get(window) ?: return null

            val platformWindowField = peer.javaClass.getDeclaredField("platformWindow")
            platformWindowField.isAccessible = true
            val platformWindow = platformWindowField.get(peer) ?: return null

            val getPtrMethod = findNSWindowPtrMethod(platformWindow) ?: return null
            getPtrMethod.isAccessible = true
            val ptr = getPtrMethod.invoke(platformWindow) as Long
            if (ptr == 0L) null else Pointer(ptr)
        } catch (_: Throwable) {
            null
        }
    }

    private fun findNSWindowPtrMethod(platformWindow: Any): Method? {
        val clazz = platformWindow.javaClass
        return try { clazz.getMethod("getNSWindowPtr") } catch (_: NoSuchMethodException) {
            try { val m = clazz.getDeclaredMethod("getNSWindowPtr"); m.isAccessible = true; m } catch (_: NoSuchMethodException) {
                listOf("nativeGetNSWindowPtr", "getPtr", "getNativePtr").firstNotNullOfOrNull { methodName ->
                    try { val m = clazz.getDeclaredMethod(methodName); m.isAccessible = true; m } catch (_: NoSuchMethodException) { null }
                }
            }
        }
    }

    /**
     * Retries [block] up to [maxAttempts] times with [delayMs] between tries,
     * returning as soon as the block produces a non-null result.
     */
    private fun <T : Any> retryGet(maxAttempts: Int = 5, delayMs: Long = 200, block: () -> T?): T? {
        repeat(maxAttempts) { attempt ->
            try {
                val result = block()
                if (result != null) return result
            } catch (_: Throwable) { }
            if (attempt < maxAttempts - 1) Thread.sleep(delayMs)
        }
        return null
    }

    /**
     * Resolves the raw NSWindow pointer for [window] across a few fallback
     * strategies (peer introspection first, then title scan), retrying the
     * whole thing.
     */
    private fun resolveNSWindow(window: Window): Pointer? =
        retryGet { getNSWindow(window) ?: findOverlayWindowByTitle() }

    private fun enableMacPassthrough(window: Window) {
        try { setMacIgnoresMouseEvents(window, true) } catch (_: Throwable) { /* Best-effort */ }
    }

    private fun disableMacPassthrough(window: Window) {
        try { setMacIgnoresMouseEvents(window, false) } catch (_: Throwable) { /* Best-effort */ }
    }

    private fun setMacIgnoresMouseEvents(window: Window, ignore: Boolean) {
        val winPtr = resolveNSWindow(window) ?: return
        val setIgnoresSel = sel("setIgnoresMouseEvents:")
        msgSendLong(Pointer.nativeValue(winPtr), setIgnoresSel, if (ignore) 1L else 0L)
    }

    // ── forceTopmost ────────────────────────────────────────────────────────

    fun forceTopmost(window: Window) {
        if (isWindows) forceWindowsTopmost(window) else if (isMac) forceMacTopmost(window)
    }

    private fun forceWindowsTopmost(window: Window) {
        try {
            val hwnd = getHwnd(window) ?: return
            // HWND_TOPMOST = -1 (always-on-top)
            val hwndTopmost = WinDef.HWND(Pointer(-1L))
            User32.INSTANCE.SetWindowPos(
                hwnd,
                hwndTopmost,
                0,
                0,
                0,
                0,
                SWP_NOMOVE or SWP_NOSIZE
            )
            val currentStyle = User32.INSTANCE.GetWindowLong(hwnd, GWL_EXSTYLE)
            User32.INSTANCE.SetWindowLong(hwnd, GWL_EXSTYLE, currentStyle or WS_EX_TOOLWINDOW)
        } catch (_: Throwable) {
            // Best-effort
        }
    }

    private const val SWP_NOMOVE = 0x0002
    private const val SWP_NOSIZE = 0x0001
    private const val WS_EX_TOOLWINDOW = 0x00000080

    private val shieldingWindowLevel: Int by lazy {
        try {
            NativeLibrary.getInstance("CoreGraphics")
                .getFunction("CGShieldingWindowLevel")
                .invokeInt(emptyArray())
        } catch (_: Throwable) {
            log.w { "CGShieldingWindowLevel() not available, falling back to 101" }
            101
        }
    }

    private const val OVERLAY_COLLECTION_BEHAVIOR = 0x0001 or 0x0100

    private fun forceMacTopmost(window: Window) {
        val winPtr = resolveNSWindow(window) ?: return
        val winPtrVal = Pointer.nativeValue(winPtr)
        val levelSel = sel("setLevel:")
        msgSendLong(winPtrVal, levelSel, shieldingWindowLevel.toLong())
        applyCgsSettings(winPtrVal)
        dispatchCollectionBehaviorOnMain(winPtr)
    }

    // ── GCD dispatch to main thread for setCollectionBehavior ──────────────
    // setCollectionBehavior: and setLevel: are applied on AppKit's main queue
    // via dispatch_async_f(_dispatch_main_q, ...).

    private interface DispatchTask : Callback {
        fun invoke(context: Pointer)
    }

    private val dispatchMainQueuePtr: Pointer? = try {
        NativeLibrary.getInstance("dispatch").getGlobalVariableAddress("dispatch_main_q")
    } catch (_: Throwable) {
        try { NativeLibrary.getInstance("dispatch").getGlobalVariableAddress("_dispatch_main_q") } catch (_: Throwable) {
            try { NativeLibrary.getInstance("System").getGlobalVariableAddress("dispatch_main_q") } catch (_: Throwable) {
                try { NativeLibrary.getInstance("System").getGlobalVariableAddress("_dispatch_main_q") } catch (_: Throwable) { null }
            }
        }
    }

    private val dispatchAsyncF: com.sun.jna.Function? = run {
        try { NativeLibrary.getInstance("dispatch").getFunction("dispatch_async_f") } catch (_: Throwable) {
            try { NativeLibrary.getInstance("System").getFunction("dispatch_async_f") } catch (_: Throwable) { null }
        }
    }

    private val isMainThreadSel = sel("isMainThread")
    private val nsThreadCls = nsClass("NSThread")

    private val applyCollectionBehaviorTask = object : DispatchTask {
        override fun invoke(context: Pointer) {
            val ptrVal = Pointer.nativeValue(context)
            // Log whether the callback runs on the main thread
            val onMain = if (isMainThreadSel != 0L && nsThreadCls != 0L)
                msgSendLong(nsThreadCls, isMainThreadSel)
            else 0L
            log.d { "GCD callback on main thread: ${onMain != 0L}" }
            msgSendLong(ptrVal, sel("setCollectionBehavior:"), OVERLAY_COLLECTION_BEHAVIOR.toLong())
            msgSendLong(ptrVal, sel("setLevel:"), shieldingWindowLevel.toLong())
            log.d { "setCollectionBehavior:($OVERLAY_COLLECTION_BEHAVIOR) + setLevel:($shieldingWindowLevel) applied" }
        }
    }

    private fun dispatchCollectionBehaviorOnMain(nsWinPtr: Pointer) {
        val main = dispatchMainQueuePtr
        if (main == null) {
            log.w { "_dispatch_main_q not found in libdispatch or libSystem" }
            return
        }
        val async = dispatchAsyncF
        if (async == null) {
            log.w { "dispatch_async_f not found in libdispatch or libSystem" }
            return
        }
        log.d { "Dispatching setCollectionBehavior: to AppKit main thread via GCD" }
        try {
            async.invoke(arrayOf<Any?>(main, nsWinPtr, applyCollectionBehaviorTask))
        } catch (e: Throwable) {
            log.w { "dispatch_async_f invocation failed: ${e.message}" }
        }
    }

    // ── CGS (Core Graphics Services) private API ────────────────────────────
    // Sets window level, collection behaviour and tags at the Window Server level.

    private fun identifyMainConnectionId(cgLib: NativeLibrary): com.sun.jna.Function? =
        try { cgLib.getFunction("CGSMainConnectionID") } catch (_: Throwable) { null }

    private fun identifySetWindowLevel(cgLib: NativeLibrary): com.sun.jna.Function? =
        try { cgLib.getFunction("CGSSetWindowLevel") } catch (_: Throwable) { null }

    private fun identifySetCollectionBehaviorCGS(cgLib: NativeLibrary): com.sun.jna.Function? =
        try { cgLib.getFunction("CGSSetWindowCollectionBehavior") } catch (_: Throwable) { null }

    private fun identifySetWindowTags(cgLib: NativeLibrary): com.sun.jna.Function? =
        try { cgLib.getFunction("CGSSetWindowTags") } catch (_: Throwable) { null }

    private data class CgsApi(
        val mainConnectionId: com.sun.jna.Function,
        val setWindowLevel: com.sun.jna.Function,
        val setCollectionBehaviorCGS: com.sun.jna.Function?,
        val setWindowTags: com.sun.jna.Function?
    )

    private val cgsApi: CgsApi? = try {
        val cgLib = NativeLibrary.getInstance("CoreGraphics")
        val mainId = identifyMainConnectionId(cgLib)
        val setLevel = identifySetWindowLevel(cgLib)
        if (mainId == null || setLevel == null) null
        else CgsApi(
            mainConnectionId = mainId,
            setWindowLevel = setLevel,
            setCollectionBehaviorCGS = identifySetCollectionBehaviorCGS(cgLib),
            setWindowTags = identifySetWindowTags(cgLib)
        )
    } catch (_: Throwable) {
        null
    }

    /**
     * Applies window level, collection behaviour, and sticky tags directly
     * at the Window Server level via private CGS APIs.
     */
    private fun applyCgsSettings(nsWindowPtr: Long) {
        val api = cgsApi ?: return
        try {
            val windowNumSel = sel("windowNumber")
            val windowId = msgSendLong(nsWindowPtr, windowNumSel).toInt()
            if (windowId <= 0) return
            val cid = api.mainConnectionId.invokeInt(emptyArray())
            api.setWindowLevel.invoke(arrayOf<Any?>(cid, windowId, shieldingWindowLevel))
            log.d { "CGS setLevel($shieldingWindowLevel) for window=$windowId" }
            api.setCollectionBehaviorCGS?.invoke(arrayOf<Any?>(cid, windowId, OVERLAY_COLLECTION_BEHAVIOR))
            log.d { "CGS setCollectionBehavior($OVERLAY_COLLECTION_BEHAVIOR) for window=$windowId" }
            api.setWindowTags?.invoke(arrayOf<Any?>(cid, windowId, intArrayOf(0x00000001), 1))
            log.d { "CGS setWindowTags(sticky) for window=$windowId" }
        } catch (e: Throwable) {
            log.w { "CGS API call failed: ${e.message}" }
        }
    }
}
