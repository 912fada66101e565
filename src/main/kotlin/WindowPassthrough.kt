/*
 * Makes an AWT window click-through and keeps it above other windows, choosing a Windows or macOS
 * path from platform flags read once; other platforms do nothing. On Windows it reaches the native
 * HWND through the AWT peer by reflection and edits the extended window style with User32. On
 * macOS it resolves the NSWindow pointer, first from the peer and then by a title search, with
 * retries, and sends Objective-C messages through objc_msgSend. forceMacTopmost raises the window
 * three ways in order: a direct setLevel: message, CoreGraphics CGS calls keyed by window number,
 * and an asynchronous task on the main dispatch queue. Each native symbol is looked up inside
 * runCatching, so a missing one becomes null, 0 or a fallback value instead of an exception.
 */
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

/**
 * Windows: Win32 API (JNA).
 *   - forceTopmost: SWP_NOMOVE/NOSIZE + WS_EX_TOOLWINDOW only (NO SW_SHOW)
 * macOS: Objective-C Runtime (動的取得)
 *   - setIgnoresMouseEvents: NSWindow API
 *   - setCollectionBehaviorCGS + setLevel: CGS private API + GCD dispatch (AppKit main thread)
 * その他: 何もしない
 */
object WindowPassthrough {
    /**
     * Read once when the object initializes; when neither flag is true, every public method falls
     * through its `when` and does nothing.
     */
    private val isWindows = Platform.isWindows()
    private val isMac = Platform.isMac()

    // ── Windows Win32 API ──
    private const val GWL_EXSTYLE = -20
    /**
     * OR-ed into the extended style together with WS_EX_TRANSPARENT on enable, but disable clears
     * only WS_EX_TRANSPARENT.
     */
    private const val WS_EX_LAYERED = 0x00080000
    private const val WS_EX_TRANSPARENT = 0x00000020
    /**
     * Tells SetLayeredWindowAttributes to apply the alpha byte rather than the color key.
     */
    private const val LWA_ALPHA = 2

    // ── macOS ObjC Runtime ──
    private interface ObjC : Library {
        fun objc_getClass(className: String): Long
        fun sel_registerName(selName: String): Long
    }

    /**
     * Null when libobjc cannot be loaded; nsClass and sel then return 0, and every message send
     * becomes a no-op.
     */
    private val objcLib: ObjC? = runCatching {
        Native.load("objc", ObjC::class.java)
    }.getOrNull()

    // objc_msgSend を lazy に遅延取得
    private val objcMsgSendFn: Function? by lazy {
        // Fetched as a raw JNA Function so it can be invoked with an argument array of any length;
        // null makes msgSendLong return 0.
        runCatching { NativeLibrary.getInstance("objc").getFunction("objc_msgSend") }.getOrNull()
    }

    // ── Win32 additional constants ──
    private const val SWP_NOMOVE = 0x0002
    private const val SWP_NOSIZE = 0x0001
    private const val WS_EX_TOOLWINDOW = 0x00000080

    // ── CGShieldingWindowLevel() 動的取得（失敗時は 101） ──
    private val shieldingWindowLevel: Int by lazy {
        runCatching {
            val fn = NativeLibrary.getInstance("CoreGraphics").getFunction("CGShieldingWindowLevel")
            // Called with no arguments on first use, and the result is cached for every setLevel
            // path, including the CGS and main-queue ones.
            fn.invokeInt(emptyArray())
        }.getOrElse {
            println("[WindowPassthrough] CGShieldingWindowLevel() not available, falling back to 101")
            101
        }
    }

    // NSWindowCollectionBehaviorCanJoinAllSpaces (NSUInteger, 2^0)
    // NSWindowCollectionBehaviorFullScreenAuxiliary (NSUInteger, 2^8)
    private const val OVERLAY_COLLECTION_BEHAVIOR = 1 shl 0 or (1 shl 8)

    // ── libdispatch 動的取得 ──
    private val dispatchMainQueuePtr: Pointer? = runCatching {
        val lib = NativeLibrary.getInstance("dispatch")
        lib.getGlobalVariableAddress("dispatch_main_q")
    }.recoverCatching {
        val lib = NativeLibrary.getInstance("dispatch")
        lib.getGlobalVariableAddress("_dispatch_main_q")
    }.getOrElse {
        runCatching {
            NativeLibrary.getInstance("System").getGlobalVariableAddress("dispatch_main_q")
        }.recoverCatching {
            NativeLibrary.getInstance("System").getGlobalVariableAddress("_dispatch_main_q")
        }.getOrNull()
    }

    /**
     * Same libdispatch-then-libSystem fallback as the main queue lookup; null disables
     * dispatchCollectionBehaviorOnMain.
     */
    private val dispatchAsyncF: Function? = runCatching {
        NativeLibrary.getInstance("dispatch").getFunction("dispatch_async_f")
    }.getOrElse {
        runCatching {
            NativeLibrary.getInstance("System").getFunction("dispatch_async_f")
        }.getOrNull()
    }

    // ── NSThread.isMainThread 確認用 ──
    private val isMainThreadSel = sel("isMainThread")
    /**
     * Object properties initialize in declaration order, so this and isMainThreadSel depend on
     * objcLib being declared above; declared earlier, both would come out 0.
     */
    private val nsThreadCls = nsClass("NSThread")

    // ── dispatch_async_f のコールバック ──
    // context には NSWindow のポインタが渡される
    private fun applyCollectionBehaviorOnMain(context: Pointer) {
        // The context is the NSWindow address that dispatchCollectionBehaviorOnMain passed to
        // dispatch_async_f, turned back into a raw value for msgSendLong.
        val nsWindow = Pointer.nativeValue(context)
        // The result is only logged and never gates the calls below; a missing class or selector
        // logs false.
        val isOnMain = if (isMainThreadSel != 0L && nsThreadCls != 0L) {
            msgSendLong(nsThreadCls, isMainThreadSel)
        } else 0L
        println("[WindowPassthrough] GCD callback on main thread: ${isOnMain != 0L}")
        // OVERLAY_COLLECTION_BEHAVIOR is 1 or 256, so 257 is sent as one NSUInteger.
        msgSendLong(nsWindow, sel("setCollectionBehavior:"), OVERLAY_COLLECTION_BEHAVIOR.toLong())
        msgSendLong(nsWindow, sel("setLevel:"), shieldingWindowLevel.toLong())
        println("[WindowPassthrough] setCollectionBehavior:($OVERLAY_COLLECTION_BEHAVIOR) + setLevel:($shieldingWindowLevel) applied")
    }

    /**
     * Kept in a field so the JNA callback stays strongly referenced until the queued task runs; a
     * collected callback would leave the queue holding a dead function pointer.
     */
    private val applyCollectionBehaviorTask = object : DispatchTask {
        override fun invoke(context: Pointer) = applyCollectionBehaviorOnMain(context)
    }

    /**
     * The connection and level functions are required, and failing to find either makes cgsApi
     * null. The two nested runCatching blocks let each optional function be null on its own.
     */
    private val cgsApi: CgsApi? = runCatching {
        val cgLib = NativeLibrary.getInstance("CoreGraphics")
        CgsApi(
            mainConnectionId = cgLib.getFunction("CGSMainConnectionID"),
            setWindowLevel = cgLib.getFunction("CGSSetWindowLevel"),
            setCollectionBehaviorCGS = runCatching {
                cgLib.getFunction("CGSSetWindowCollectionBehavior")
            }.getOrNull(),
            setWindowTags = runCatching {
                cgLib.getFunction("CGSSetWindowTags")
            }.getOrNull(),
        )
    }.getOrNull()

    /**
     * The nullable fields mark the optional functions, which applyCgsSettings calls with `?.`.
     */
    private data class CgsApi(
        val mainConnectionId: Function,
        val setWindowLevel: Function,
        val setCollectionBehaviorCGS: Function?,
        val setWindowTags: Function?,
    )

    /**
     * There is no `else` branch, so any other platform does nothing.
     */
    fun enablePassthrough(window: Window) {
        when {
            isWindows -> enableWindowsPassthrough(window)
            isMac -> enableMacPassthrough(window)
        }
    }

    fun disablePassthrough(window: Window) {
        when {
            isWindows -> disableWindowsPassthrough(window)
            isMac -> disableMacPassthrough(window)
        }
    }

    // ───────── Windows ─────────

    private fun enableWindowsPassthrough(window: Window) {
        // runCatching is inline, so `return` on a null HWND leaves the whole method; reflection
        // and native errors are swallowed.
        runCatching {
            val hwnd = getHwnd(window) ?: return
            val currentStyle = User32.INSTANCE.GetWindowLong(hwnd, GWL_EXSTYLE)
            // OR keeps the existing bits, so calling it again gives the same style.
            val newStyle = currentStyle or WS_EX_LAYERED or WS_EX_TRANSPARENT
            User32.INSTANCE.SetWindowLong(hwnd, GWL_EXSTYLE, newStyle)
            // Alpha 255 with LWA_ALPHA keeps the now-layered window fully opaque.
            User32.INSTANCE.SetLayeredWindowAttributes(hwnd, 0, 255.toByte(), LWA_ALPHA)
        }
    }

    private fun disableWindowsPassthrough(window: Window) {
        runCatching {
            val hwnd = getHwnd(window) ?: return
            val currentStyle = User32.INSTANCE.GetWindowLong(hwnd, GWL_EXSTYLE)
            // inv() masks out only WS_EX_TRANSPARENT; the layered bit and alpha set on enable stay
            // in place.
            val newStyle = currentStyle and WS_EX_TRANSPARENT.inv()
            User32.INSTANCE.SetWindowLong(hwnd, GWL_EXSTYLE, newStyle)
        }
    }

    private fun getHwnd(window: Window): WinDef.HWND? = runCatching {
        // Reads Component's private `peer` field. A null peer, for example before the window is
        // displayable, or any reflection error ends in null.
        val peerField = Component::class.java.getDeclaredField("peer")
        peerField.isAccessible = true
        val peer = peerField.get(window) ?: return null
        // Matches the first public method named getHWnd, by name only, and invokes it with no
        // arguments, expecting a Long.
        val getHwndMethod: Method? = peer.javaClass.methods.find { it.name == "getHWnd" }
        if (getHwndMethod != null) {
            val hwndLong = getHwndMethod.invoke(peer) as Long
            WinDef.HWND(Pointer(hwndLong))
        } else null
    }.getOrNull()

    // ───────── macOS ObjC Runtime ─────────

    private fun msgSendLong(receiver: Long, selector: Long, vararg args: Any?): Long = runCatching {
        val fn = objcMsgSendFn ?: return 0L
        // objc_msgSend takes receiver and selector first, so one extra argument gives a
        // three-element array.
        val allArgs = arrayOfNulls<Any?>(args.size + 2)
        allArgs[0] = Pointer(receiver)
        allArgs[1] = Pointer(selector)
        System.arraycopy(args, 0, allArgs, 2, args.size)
        // The 64-bit result carries pointers, counts and BOOLs alike; any exception maps to 0.
        fn.invokeLong(allArgs)
    }.getOrDefault(0L)

    private fun msgSendPtr(receiver: Long, selector: Long, vararg args: Any?): Pointer? {
        val result = msgSendLong(receiver, selector, *args)
        // A zero result is treated as nil.
        return if (result == 0L) null else Pointer(result)
    }

    private fun nsClass(className: String): Long {
        val lib = objcLib ?: return 0L
        return runCatching { lib.objc_getClass(className) }.getOrDefault(0L)
    }

    private fun sel(name: String): Long {
        val lib = objcLib ?: return 0L
        return runCatching { lib.sel_registerName(name) }.getOrDefault(0L)
    }

    /**
     * Walks NSApplication.sharedApplication.windows and returns the first window whose title
     * contains "Overlay" (case-sensitive substring); any failed step yields null.
     */
    private fun findOverlayWindowByTitle(): Pointer? = runCatching {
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

        for (i in 0 until count) {
            // Windows whose object, title or UTF8String comes back nil are skipped rather than
            // ending the search.
            val nsWindow = msgSendPtr(Pointer.nativeValue(windowsArray), objAtIdxSel, i) ?: continue
            val titlePtr = msgSendPtr(Pointer.nativeValue(nsWindow), titleSel) ?: continue
            val cStrPtr = msgSendPtr(Pointer.nativeValue(titlePtr), utf8Sel) ?: continue
            val title = cStrPtr.getString(0, "UTF-8")
            if ("Overlay" in title) return nsWindow
        }
        null
    }.getOrNull()

    // AWT peer の platformWindow からリフレクションで NSWindow ポインタを取得
    private fun getNSWindow(window: Window?): Pointer? {
        if (window == null) return null
        return runCatching {
            val peerField = Component::class.java.getDeclaredField("peer")
            peerField.isAccessible = true
            val peer = peerField.get(window) ?: return null

            // getDeclaredField looks only on the peer's own runtime class, not its superclasses.
            val platformWindowField = peer.javaClass.getDeclaredField("platformWindow")
            platformWindowField.isAccessible = true
            val platformWindow = platformWindowField.get(peer) ?: return null

            val method = findNSWindowPtrMethod(platformWindow)
                ?: return null

            method.isAccessible = true
            val ptr = method.invoke(platformWindow) as Long
            // A zero address maps to null, so retryGet treats it as a failed attempt.
            if (ptr == 0L) null else Pointer(ptr)
        }.getOrNull()
    }

    // 複数のメソッド名を順に解決する
    private fun findNSWindowPtrMethod(platformWindow: Any): Method? {
        val clazz = platformWindow.javaClass
        return try {
            // Lookup order: public getNSWindowPtr, including inherited ones, then a declared
            // getNSWindowPtr, then the three other names in list order. The first zero-argument
            // match wins.
            clazz.getMethod("getNSWindowPtr")
        } catch (e: NoSuchMethodException) {
            try {
                clazz.getDeclaredMethod("getNSWindowPtr").also { m -> m.isAccessible = true }
            } catch (e: NoSuchMethodException) {
                listOf("nativeGetNSWindowPtr", "getPtr", "getNativePtr").firstNotNullOfOrNull { name ->
                    try {
                        clazz.getDeclaredMethod(name).also { m -> m.isAccessible = true }
                    } catch (e: NoSuchMethodException) {
                        null
                    }
                }
            }
        }
    }

    // 最大 maxAttempts 回 block を実行し、最初に非 null が返ったものを採用する（試行間は delayMs 待機）
    // 全回失敗した場合は null を返す。resolve/fallback の試行は呼び出し元が block 内で定義
    private fun <T> retryGet(maxAttempts: Int = 5, delayMs: Long = 200, block: () -> T?): T? {
        // With the defaults this makes up to 5 attempts with 4 sleeps of 200 ms, so it can block
        // the calling thread for about 800 ms. An exception counts as a failed attempt, and there
        // is no sleep after the last one.
        repeat(maxAttempts) { attempt ->
            runCatching { block() }.getOrNull()?.let { return it }
            if (attempt < maxAttempts - 1) Thread.sleep(delayMs)
        }
        return null
    }

    // 各試行で NSWindow を解決し、見つからなければタイトル検索にフォールバック（最大5回）
    private fun resolveNSWindow(window: Window): Pointer? = retryGet {
        // Each attempt tries the peer reflection first and falls back to the title search only
        // when that gives null.
        getNSWindow(window) ?: findOverlayWindowByTitle()
    }

    // ───────── macOS ─────────

    private fun enableMacPassthrough(window: Window) {
        runCatching { setMacIgnoresMouseEvents(window, true) }
    }

    private fun disableMacPassthrough(window: Window) {
        runCatching { setMacIgnoresMouseEvents(window, false) }
    }

    private fun setMacIgnoresMouseEvents(window: Window, ignore: Boolean) {
        // May block during the retries; an unresolved window silently leaves the mouse behavior
        // unchanged.
        val winPtr = resolveNSWindow(window) ?: return
        val setIgnoresSel = sel("setIgnoresMouseEvents:")
        // The BOOL argument is passed as 1L or 0L.
        msgSendLong(Pointer.nativeValue(winPtr), setIgnoresSel, if (ignore) 1L else 0L)
    }

    // ── forceTopmost: OS別実装 ──

    fun forceTopmost(window: Window) {
        when {
            isWindows -> forceWindowsTopmost(window)
            isMac -> forceMacTopmost(window)
        }
    }

    private fun forceWindowsTopmost(window: Window) {
        runCatching {
            val hwnd = getHwnd(window) ?: return
            // A handle value of -1 is the Win32 HWND_TOPMOST sentinel.
            val hwndTopmost = WinDef.HWND(Pointer(-1))

            // Z-order を HWND_TOPMOST に変更（既存の位置・サイズは維持）
            User32.INSTANCE.SetWindowPos(
                hwnd, hwndTopmost, 0, 0, 0, 0,
                SWP_NOMOVE or SWP_NOSIZE
            )

            // SW_SHOW は呼ばない。WS_EX_TOOLWINDOW の追加のみ（タスクバー非表示用）。
            val currentStyle = User32.INSTANCE.GetWindowLong(hwnd, GWL_EXSTYLE)
            // Adds only the tool-window bit; nothing in this object clears it again.
            User32.INSTANCE.SetWindowLong(hwnd, GWL_EXSTYLE, currentStyle or WS_EX_TOOLWINDOW)
        }
    }

    private fun forceMacTopmost(window: Window) {
        val winPtr = resolveNSWindow(window) ?: return
        val winPtrVal = Pointer.nativeValue(winPtr)
        // This setLevel: is sent from the calling thread; the later main-queue task sends
        // setLevel: again together with setCollectionBehavior:.
        msgSendLong(winPtrVal, sel("setLevel:"), shieldingWindowLevel.toLong())

        // CGS API で level / collectionBehavior / tags を直接設定
        applyCgsSettings(winPtrVal)
        // AppKit の setCollectionBehavior: を GCD dispatch queue 経由でメインスレッドに実行
        dispatchCollectionBehaviorOnMain(winPtr)
    }

    // AppKit の setCollectionBehavior: を GCD dispatch 経由でメインスレッドに実行
    private fun dispatchCollectionBehaviorOnMain(nsWinPtr: Pointer) {
        // Either missing symbol logs and returns, so only the direct setLevel: and the CGS calls
        // take effect.
        val mainQueue = dispatchMainQueuePtr
        if (mainQueue == null) {
            println("[WindowPassthrough] _dispatch_main_q not found in libdispatch or libSystem")
            return
        }
        val asyncFn = dispatchAsyncF
        if (asyncFn == null) {
            println("[WindowPassthrough] dispatch_async_f not found in libdispatch or libSystem")
            return
        }
        println("[WindowPassthrough] Dispatching setCollectionBehavior: to AppKit main thread via GCD")
        runCatching {
            // Arguments follow dispatch_async_f's order: queue, context, function. The call
            // returns at once, and the task runs when the main queue drains.
            asyncFn.invoke(arrayOf(mainQueue, nsWinPtr, applyCollectionBehaviorTask))
        }.onFailure { println("[WindowPassthrough] dispatch_async_f invocation failed: ${it}") }
    }

    // CG private API で level / collectionBehavior / tags を直接設定する
    // CGSSetWindowCollectionBehavior / CGSSetWindowTags が見つからない場合はその呼び出しだけ飛ばす
    private fun applyCgsSettings(nsWindowPtr: Long) {
        // A null cgsApi means the required CGS functions were not found.
        val api = cgsApi ?: return
        runCatching {
            val windowNumSel = sel("windowNumber")
            // windowNumber is narrowed to Int; a value of 0 or less stops before any CGS call,
            // since this `return` also exits the method.
            val windowId = msgSendLong(nsWindowPtr, windowNumSel).toInt()
            if (windowId <= 0) return

            // The connection ID is the first argument to each CGS call below.
            val cid = api.mainConnectionId.invokeInt(emptyArray())

            // 1. setWindowLevel
            api.setWindowLevel.invoke(arrayOf(cid, windowId, shieldingWindowLevel))
            println("[WindowPassthrough] CGS setLevel($shieldingWindowLevel) for window=$windowId")

            // 2. setCollectionBehaviorCGS
            api.setCollectionBehaviorCGS?.invoke(arrayOf(cid, windowId, OVERLAY_COLLECTION_BEHAVIOR))
            // These log lines print even when an optional function is null, because `?.` skips
            // only the invoke.
            println("[WindowPassthrough] CGS setCollectionBehavior($OVERLAY_COLLECTION_BEHAVIOR) for window=$windowId")

            // 3. setWindowTags (kCGSStickyTagBit)
            api.setWindowTags?.invoke(arrayOf<Any>(cid, windowId, intArrayOf(1 shl 11, 0), 32))
            println("[WindowPassthrough] CGS setWindowTags(sticky) for window=$windowId")
        }.onFailure {
            // An exception at any step skips the remaining CGS steps.
            println("[WindowPassthrough] CGS API call failed: $it")
        }
    }

    /**
     * JNA maps the single method to a native function pointer that takes one pointer argument,
     * matching the function dispatch_async_f expects.
     */
    private fun interface DispatchTask : Callback {
        fun invoke(context: Pointer)
    }

}
