/*
 * Holds one or two MotionEvents and two floats with a MotionEventType, and travels from GameView
 * through GameThread's event queue to TouchHandler.handleEvent.
 */
package com.telvinix.sf;

import android.view.MotionEvent;

public class GestureMotionEvent {
    private MotionEventType eventType; public MotionEventType getEventType() { return eventType; } public void setEventType(MotionEventType value) { eventType = value; }
    public enum MotionEventType
    {
        Common, Scroll, Fling
    }
    
    private MotionEvent m_FirstEvent = null;
    private MotionEvent m_SecondEvent = null;
    
    private float m_Arg1 = 0.0f;
    private float m_Arg2 = 0.0f;
    
    /**
     * A single event is always Common, with no second event and both arguments 0.
     */
    public GestureMotionEvent(MotionEvent _motionEvent)
    {
        m_FirstEvent = _motionEvent;
        eventType = MotionEventType.Common;
    }
    
    /**
     * Any type may be given here, and all values are stored exactly as passed.
     */
    public GestureMotionEvent(MotionEventType _type, MotionEvent _firstEvent, MotionEvent _secondEvent, float _arg1, float _arg2)
    {
        m_FirstEvent = _firstEvent;
        m_SecondEvent = _secondEvent;
        eventType = _type;
        m_Arg1 = _arg1;
        m_Arg2 = _arg2;
    }
    
    public MotionEvent GetFirstEvent()
    {
        return m_FirstEvent;
    }
    
    public MotionEvent GetSecondEvent()
    {
        return m_SecondEvent;
    }
    
    public float GetArg1() { return m_Arg1; }
    public float GetArg2() { return m_Arg2; }
}
