/*
 * Looks up top-level windows of other processes by title and class, with one WindowUtils per
 * thread. findWindow calls FindWindowW directly when each criterion is either off or an exact
 * match, and otherwise enumerates windows, skipping invisible ones and those of this process, and
 * tests each with isWindowMatching. Titles and class names are read into a per-thread char buffer
 * reused across calls.
 */
package de.brataLio.platform.windows;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.ptr.IntByReference;

import de.brataLio.config.WindowIdentifier;
import de.brataLio.platform.PlatformSpecific;

import org.apache.commons.lang3.mutable.MutableObject;

public class WindowUtils {

    /**
     * Set once from the platform; stays 0 if the lookup throws.
     */
    static protected int myPid;

    static {
        try {
            myPid = PlatformSpecific.get().getPid();
        } catch (Exception ignored) {
        }
    }

    private static final ThreadLocal<WindowUtils> windowUtils = new ThreadLocal<>() {
        protected WindowUtils initialValue() {
            return new WindowUtils();
        }
    };

    public static WindowUtils get() {
        return windowUtils.get();
    }

    /**
     * Enumeration callback reused per thread; reset must run before each EnumWindows pass to set
     * the identifier and clear the previous result.
     */
    protected class FindWindowWndEnumProc implements WinUser.WNDENUMPROC {
        protected IntByReference windowProcessId = new IntByReference(0);

        protected MutableObject<WinDef.HWND> result = new MutableObject<>();
        protected WindowIdentifier windowIdentifier;

        public void reset(WindowIdentifier windowIdentifier) {
            this.windowIdentifier = windowIdentifier;
            result.setValue(null);
        }

        public WinDef.HWND getResult() {
            return result.getValue();
        }

        @Override
        public boolean callback(WinDef.HWND hWnd, Pointer data) {
            // Returning true continues the enumeration with the next window.
            if (!PlatformWindows.DirectMappedUser32.IsWindowVisible(hWnd)) {
                return true;
            }
            PlatformWindows.DirectMappedUser32.GetWindowThreadProcessId(hWnd, windowProcessId);
            if (myPid == windowProcessId.getValue()) {//Ignore own windows
                return true;
            }

            if (isWindowMatching(hWnd, windowIdentifier)) {
                result.setValue(hWnd);
                return false;//stop enumeration
            } else {
                return true;
            }
        }
    }

    protected ThreadLocal<char[]> tlBuffer = ThreadLocal.withInitial(() -> new char[256]);
    protected ThreadLocal<FindWindowWndEnumProc> tlFindWindowWndEnumProc = ThreadLocal.withInitial(() -> new FindWindowWndEnumProc());


    public String getWindowTitle(WinDef.HWND hWnd) {
        int length = PlatformWindows.DirectMappedUser32.GetWindowTextLengthW(hWnd);
        // One extra slot for the terminator; a 300-character title grows the buffer to 301, and
        // later calls keep the larger buffer.
        int needed = length + 1;
        char[] buffer = tlBuffer.get();
        if (buffer.length < needed) {
            tlBuffer.set(buffer = new char[needed]);
        }
        PlatformWindows.DirectMappedUser32.GetWindowTextW(hWnd, buffer, needed);
        return Native.toString(buffer);
    }

    public String getWindowClass(WinDef.HWND hWnd) {
        char[] buffer = tlBuffer.get();
        // Class names are read into at most 256 chars, the initial buffer size.
        PlatformWindows.DirectMappedUser32.GetClassNameW(hWnd, buffer, 256);
        return Native.toString(buffer);
    }

    /**
     * Criteria left null are skipped, so with neither set any window matches.
     */
    public boolean isWindowMatching(WinDef.HWND hwnd, WindowIdentifier windowIdentifier) {
        if (windowIdentifier.getTitle() != null) {
            if (!windowIdentifier.doesTitleMatch(getWindowTitle(hwnd))) {
                return false;
            }
        }
        if (windowIdentifier.getClassName() != null) {
            if (!windowIdentifier.doesClassNameMatch(getWindowClass(hwnd))) {
                return false;
            }
        }

        return true;
    }

    public WinDef.HWND findWindow(WindowIdentifier windowIdentifier) {
        boolean ignoreTitle;
        boolean ignoreClassName;

        // Short-circuiting means ignoreClassName is assigned only when the first part holds, the
        // only branch that reads it; e.g. an exact title with class matching off calls
        // FindWindowW(null, title). This path applies no visibility or own-process filter.
        if (((ignoreTitle = !windowIdentifier.isMatchByTitle()) || (WindowIdentifier.MatchType.COMPLETELY.equals(windowIdentifier.getTitleMatchType()))) &&
                ((ignoreClassName = !windowIdentifier.isMatchByClassName()) || (WindowIdentifier.MatchType.COMPLETELY.equals(windowIdentifier.getClassNameMatchType())))) {
            return PlatformWindows.DirectMappedUser32.FindWindowW(ignoreClassName ? null : new WString(windowIdentifier.getClassName()), ignoreTitle ? null : new WString(windowIdentifier.getTitle()));
        } else {
            return findWindowViaEnum(windowIdentifier);
        }
    }

    /**
     * Returns null when the enumeration finishes without a match.
     */
    private WinDef.HWND findWindowViaEnum(WindowIdentifier windowIdentifier) {
        FindWindowWndEnumProc findWindowWndEnumProc = tlFindWindowWndEnumProc.get();
        findWindowWndEnumProc.reset(windowIdentifier);
        PlatformWindows.DirectMappedUser32.EnumWindows(findWindowWndEnumProc, Pointer.NULL);
        return findWindowWndEnumProc.getResult();
    }

}
