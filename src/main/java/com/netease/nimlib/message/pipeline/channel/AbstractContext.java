/*
 * Node of the pipeline's doubly linked handler chain, flagged as inbound, outbound or both.
 * Inbound lookups walk forward through next, and outbound lookups walk backward through prev. Each
 * walk skips nodes without the matching flag, so an event reaches the nearest handler of the right
 * kind.
 */
package com.netease.nimlib.message.pipeline.channel;

import com.netease.nimlib.message.pipeline.handler.ChannelHandler;
import com.netease.nimlib.message.pipeline.handler.InboundHandler;
import com.netease.nimlib.message.pipeline.handler.OutboundHandler;

public abstract class AbstractContext {

    /**
     * Links are set by Pipeline when a context is inserted. They are volatile so a walk on another
     * thread sees the latest neighbours.
     */
    volatile AbstractContext prev;

    volatile AbstractContext next;

    protected Pipeline pipeline;

    private boolean inbound;
    private boolean outbound;

    public AbstractContext(Pipeline pipeline, String name, boolean inbound, boolean outbound) {
        this.pipeline = pipeline;
        this.inbound = inbound;
        this.outbound = outbound;
    }

    public abstract ChannelHandler getHandler();

    public AbstractContext getPrev() {
        return prev;
    }

    public AbstractContext getNext() {
        return next;
    }

    /**
     * Starts at the next node, never this one. Returns null when the walk passes the end without
     * finding an inbound node.
     */
    public AbstractContext findNextInbound() {
        AbstractContext context = getNext();
        while (context != null) {
            if (context.isInbound()) {
                return context;
            }
            context = context.getNext();
        }
        return null;
    }

    public AbstractContext findPrevOutbound() {
        AbstractContext context = getPrev();
        while (context != null) {
            if (context.isOutbound()) {
                return context;
            }
            context = context.getPrev();
        }
        return null;
    }

    /**
     * Casts the found handler, so an inbound-flagged context must hold an InboundHandler.
     */
    public InboundHandler findInboundHandler() {
        AbstractContext context = findNextInbound();
        return context == null ? null : (InboundHandler) context.getHandler();
    }

    public OutboundHandler findOutboundHandler() {
        AbstractContext context = findPrevOutbound();
        return context == null ? null : (OutboundHandler) context.getHandler();
    }

    public boolean isInbound() {
        return inbound;
    }

    public boolean isOutbound() {
        return outbound;
    }

    public Channel getChannel() {
        return pipeline.getChannel();
    }
}
