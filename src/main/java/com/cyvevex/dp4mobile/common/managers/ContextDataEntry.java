package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.managers.ContextDataManager.FlowStep;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Origin;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;

/**
 * A context value together with its type, origin and flow step.
 */
final class ContextDataEntry
{

    /**
     * Origin and flow step default to UNDEFINED when omitted.
     */
    public ContextDataEntry(final Object value, final Type type)
    {
        this(value, type, Origin.UNDEFINED, FlowStep.UNDEFINED);
    }

    public ContextDataEntry(final Object value, final Type type, final Origin origin)
    {
        this(value, type, origin, FlowStep.UNDEFINED);
    }

    public ContextDataEntry(final Object value, final Type type, final Origin origin, final FlowStep flowStep)
    {
        super();
        this.value = value;
        this.type = type;
        this.origin = origin;
        this.flowStep = flowStep;
    }

    /**
     * The value can hold any type. The exact type can be found in the
     * type field.
     */
    Object       value;
    /**
     * The kind of data stored in value.
     */
    Type         type;
    /**
     * Where the data came from.
     */
    Origin       origin;
    /**
     * The step in the flow the data belongs to.
     */
    FlowStep flowStep;
}
