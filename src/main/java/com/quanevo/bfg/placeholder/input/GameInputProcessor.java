/*
 * Queues touch and key input from the UI side and replays it to the native GameCoreLib calls when
 * processInputEvents is called. onTouchEvent and onKeyEvent append to m_vActiveInputEvents under
 * m_mutex; processInputEvents takes the same lock, dispatches in arrival order, then clears the
 * queue. Only pointer ids 0 and 1 are tracked: their down points are kept in m_vTouchBeginPoints
 * so that up, move and cancel events carry both start and current positions. Focus changes skip
 * the queue and go straight to onInputEventForce.
 */
package com.quanevo.bfg.placeholder.input;

import android.graphics.Point;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.quanevo.bfg.placeholder.GameCoreLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class GameInputProcessor
{

    /**
     * Type tags stored in CInputEvent.m_nType; processInputEvents switches on them to choose the
     * downcast.
     */
    private static final int EInputEvent_TouchType = 0;
    private static final int EInputEvent_MultiTouchType = 1;
    private static final int EInputEvent_KeyType = 2;
    private static final int EInputEvent_FocusChangedType = 3;
    /**
     * Pending events in arrival order; every access holds m_mutex.
     */
    private ArrayList<CInputEvent> m_vActiveInputEvents = new ArrayList<>();
    /**
     * Down position per pointer id: put on down, removed on up, all cleared on cancel.
     */
    private Map<Integer, Point> m_vTouchBeginPoints = new HashMap<>();
    private final ReentrantLock m_mutex = new ReentrantLock();
    /**
     * Locked and unlocked only through lockForceInput and unlockForceInput, separately from
     * m_mutex.
     */
    private final ReentrantLock m_mutexForce = new ReentrantLock();

    //inputConst
    final static public int EEventTypeKeyDown = 1000;
    final static public int EEventTypeKeyUp = 1010;
    /**
     * Focus codes are sent as the action with id -1.
     */
    final static public int EEventFocusLost = 5000;
    final static public int EEventFocusGain = 5010;

    public void onFocusChanged(final boolean bHasFocus) {

        // Focus changes that arrive before the native libraries are loaded are dropped.
        if (!GameCoreLib.areLibrariesLoaded()) {
            return;
        }
        GameCoreLib.onInputEventForce(-1, bHasFocus ? EEventFocusGain : EEventFocusLost);
    }

    public void onTouchEvent(final MotionEvent event) {
        try {
            m_mutex.lock();

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // For up and down actions, the action index names the pointer that changed.
                    final int nPointerIndex = event.getActionIndex();
                    final int nPointerId = event.getPointerId(nPointerIndex);
                    final int nX = (int) (event.getX(nPointerIndex));
                    final int nY = (int) (event.getY(nPointerIndex));
                    final int nAction = event.getActionMasked();
                    // Android keeps a pointer's id for as long as that finger stays down, so a
                    // third finger (id 2) is ignored until it lifts.
                    if (nPointerId != 0 && nPointerId != 1)
                        break;
                    // Down actions: the start and current points are the same Point object.
                    if (event.getActionMasked() != MotionEvent.ACTION_UP && event.getActionMasked() != MotionEvent.ACTION_POINTER_UP) {
                        final Point beginPoint = new Point(nX, nY);
                        m_vTouchBeginPoints.put(nPointerId, beginPoint);
                        final CInputTouchEvent m_event = new CInputTouchEvent(nPointerId, nAction,
                                beginPoint, beginPoint);
                        m_vActiveInputEvents.add(m_event);
                    } else {
                        // With no down recorded for this id, for example after a cancel cleared
                        // the map, the touch starts where it ends.
                        final Point beginPoint = m_vTouchBeginPoints.getOrDefault(nPointerId, new Point(nX, nY));
                        // Removing the entry keeps a later touch with the same id from reusing
                        // this start point.
                        m_vTouchBeginPoints.remove(nPointerId);
                        final Point endPoint = new Point(nX, nY);
                        final CInputTouchEvent m_event = new CInputTouchEvent(nPointerId, nAction,
                                beginPoint, endPoint);
                        m_vActiveInputEvents.add(m_event);
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    // Cancel: both synthetic releases end at the position of the action-index
                    // pointer.
                    final int nPointerIndex = event.getActionIndex();
                    final int nX = (int) (event.getX(nPointerIndex));
                    final int nY = (int) (event.getY(nPointerIndex));
                    // An id with no recorded down starts at the cancel position.
                    Point beginPoint0 = m_vTouchBeginPoints.get(0);
                    if (beginPoint0 == null)
                        beginPoint0 = new Point(nX, nY);
                    Point beginPoint1 = m_vTouchBeginPoints.get(1);
                    if (beginPoint1 == null)
                        beginPoint1 = new Point(nX, nY);
                    final Point endPoint = new Point(nX, nY);
                    // A cancelled gesture is reported as both pointers being released
                    final CInputTouchEvent m_event0 = new CInputTouchEvent(0, MotionEvent.ACTION_UP,
                            beginPoint0, endPoint);
                    m_vActiveInputEvents.add(m_event0);
                    final CInputTouchEvent m_event1 = new CInputTouchEvent(1, MotionEvent.ACTION_UP,
                            beginPoint1, endPoint);
                    m_vActiveInputEvents.add(m_event1);
                    m_vTouchBeginPoints.clear();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // A move event carries every active pointer, so ids 0 and 1 are searched
                    // across all indices.
                    final int nPointerCount = event.getPointerCount();
                    Point p0 = null;
                    Point p1 = null;
                    for (int i = 0; i < nPointerCount; i++) {
                        final int nPointerId = event.getPointerId(i);
                        if (nPointerId == 0)
                            p0 = new Point((int) (event.getX(i)), (int) (event.getY(i)));
                        if (nPointerId == 1)
                            p1 = new Point((int) (event.getX(i)), (int) (event.getY(i)));
                    }
                    // When ids 0 and 1 are both down, one multi-touch event with both start and
                    // current points is queued instead of two touch moves.
                    if (p0 != null && p1 != null) {
                        final Point beginPoint0 = m_vTouchBeginPoints.getOrDefault(0, p0);
                        final Point beginPoint1 = m_vTouchBeginPoints.getOrDefault(1, p1);
                        final CInputMultiTouchEvent m_event = new CInputMultiTouchEvent(beginPoint0, p0,
                                beginPoint1, p1);
                        m_vActiveInputEvents.add(m_event);
                        break;
                    }
                    // A single-touch move is queued only when id 0 is the sole pointer; with id 1
                    // alone, or three fingers including only id 0, nothing is queued.
                    if (p0 != null && nPointerCount == 1) {
                        final Point beginPoint0 = m_vTouchBeginPoints.getOrDefault(0, p0);
                        final CInputTouchEvent m_event = new CInputTouchEvent(0, MotionEvent.ACTION_MOVE, beginPoint0, p0);
                        m_vActiveInputEvents.add(m_event);
                        break;
                    }

                    break;
                }
            }
        } catch (Exception e) {
            // Events queued earlier in this call stay queued; only the failing step is lost.
            Log.e("App", "Exception: " + Log.getStackTraceString(e));
        } finally {
            m_mutex.unlock();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // No Unicode code is given (-1); the method always returns true, reporting the key as
        // handled.
        onKeyEvent(EEventTypeKeyDown, -1, keyCode);

        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {

        onKeyEvent(EEventTypeKeyUp, -1, keyCode);

        return true;
    }

    public void onKeyEvent(int nType, int nUniKeyCode, int nKeyCode) {
        try {
            m_mutex.lock();

            // Types other than key down and key up are ignored.
            if (nType == EEventTypeKeyDown || nType == EEventTypeKeyUp) {
                final CInputKeyEvent m_event = new CInputKeyEvent(nType, nUniKeyCode, nKeyCode);
                m_vActiveInputEvents.add(m_event);
            }

        } catch (Exception e) {
            Log.e("App", "Exception: " + Log.getStackTraceString(e));
        } finally {
            m_mutex.unlock();
        }
    }

    /**
     * These wrap m_mutexForce so callers can hold it across calls; the lock is reentrant, so each
     * lock needs a matching unlock from the same thread.
     */
    public void lockForceInput() {
        m_mutexForce.lock();
    }

    public void unlockForceInput() {
        m_mutexForce.unlock();
    }

    public void processInputEvents() {
        try {
            // Producers block on m_mutex while the native calls below run.
            m_mutex.lock();
            for (int i = 0; i < m_vActiveInputEvents.size(); i++) {
                final CInputEvent event = m_vActiveInputEvents.get(i);
                switch (event.m_nType) {
                    case EInputEvent_MultiTouchType:
                        final CInputMultiTouchEvent multiTouchEvent = (CInputMultiTouchEvent) event;
                        // Argument order is pointer 0 start x and y, current x and y, then the
                        // same four for pointer 1.
                        GameCoreLib.onInputMultitouchEvent(multiTouchEvent.m_Pointer0_start.x, multiTouchEvent.m_Pointer0_start.y, multiTouchEvent.m_Pointer0_pos.x, multiTouchEvent.m_Pointer0_pos.y,
                                multiTouchEvent.m_Pointer1_start.x, multiTouchEvent.m_Pointer1_start.y, multiTouchEvent.m_Pointer1_pos.x, multiTouchEvent.m_Pointer1_pos.y);
                        break;
                    case EInputEvent_TouchType:
                        final CInputTouchEvent touchEvent = (CInputTouchEvent) event;
                        // Touch events pass -1 for both key codes.
                        GameCoreLib.onInputEvent(touchEvent.m_nID, touchEvent.m_nAction, touchEvent.m_start.x, touchEvent.m_start.y, touchEvent.m_pos.x, touchEvent.m_pos.y, -1, -1);
                        break;
                    case EInputEvent_KeyType:
                        final CInputKeyEvent keyEvent = (CInputKeyEvent) event;
                        // Key events pass -1 for id and all four coordinates.
                        GameCoreLib.onInputEvent(-1, keyEvent.m_nAction, -1, -1, -1, -1, keyEvent.m_nUniKeyCode, keyEvent.m_nKeyCode);
                        break;
                }
            }
            // The queue is cleared only after every event is sent; if one dispatch throws, the
            // whole queue, including events already sent, stays and is sent again on the next
            // call.
            m_vActiveInputEvents.clear();

        } catch (Exception e) {
            Log.e("App", "Exception: " + Log.getStackTraceString(e));
        } finally {
            m_mutex.unlock();
        }
    }

    /**
     * Base type carrying only the tag; -1 until a subclass constructor sets it.
     */
    private class CInputEvent {
        public int m_nType = -1;
    }

    private class CInputTouchEvent extends CInputEvent {
        /**
         * start and pos may be the same Point, as they are for down actions.
         */
        private CInputTouchEvent(int id, int action, Point start, Point pos) {
            this.m_nType = EInputEvent_TouchType;
            this.m_nID = id;
            this.m_nAction = action;
            this.m_start = start;
            this.m_pos = pos;
        }

        private int m_nID;
        private int m_nAction;
        private Point m_start;
        private Point m_pos;
    }

    private class CInputMultiTouchEvent extends CInputEvent {
        /**
         * Pointer 0 and pointer 1 each get a start point and a current position.
         */
        private CInputMultiTouchEvent(Point Pointer0_start, Point Pointer0_pos,
                                      Point Pointer1_start, Point Pointer1_pos) {
            this.m_nType = EInputEvent_MultiTouchType;
            this.m_Pointer0_start = Pointer0_start;
            this.m_Pointer0_pos = Pointer0_pos;
            this.m_Pointer1_start = Pointer1_start;
            this.m_Pointer1_pos = Pointer1_pos;
        }

        Point m_Pointer0_start;
        Point m_Pointer0_pos;
        Point m_Pointer1_start;
        Point m_Pointer1_pos;
    }

    private class CInputKeyEvent extends CInputEvent {
        /**
         * action is EEventTypeKeyDown or EEventTypeKeyUp; either code may be -1.
         */
        private CInputKeyEvent(int action, int uniKeyCode, int keyCode) {
            this.m_nType = EInputEvent_KeyType;
            this.m_nAction = action;
            this.m_nUniKeyCode = uniKeyCode;
            this.m_nKeyCode = keyCode;
        }

        int m_nAction;
        private int m_nUniKeyCode;
        private int m_nKeyCode;
    }

}
