/*
 * Holds the tools available to one viewer and the single active tool, and sends onDeactive and
 * onActive whenever the active tool changes. init replaces the list after deactivating the current
 * tool. setActiveTool accepts only tools that indexOf finds in the list, compared by identity, and
 * findByName looks a tool up by its name, as the text default tool does for the selection tool.
 */
package com.torsaza.framework.model.viewer.tool;

import com.torsaza.framework.model.viewer.KJViewer;

/**
 * 一个文档可用的工具和当前工具
 */
public class KJViewerToolPool {
    private final KJViewer viewer;
    private IKJViewerTool[] tools = new IKJViewerTool[0];
    private IKJViewerTool activeTool;

    public KJViewerToolPool(KJViewer viewer) {
        this.viewer = viewer;
    }

    /** 设置可用的工具, activeIndex 为当前工具 */
    public void init(IKJViewerTool[] items, int activeIndex) {
        // The old tool is deactivated before the list is replaced, so it gets onDeactive even if
        // it is not among the new items.
        if (activeTool != null) {
            activeTool.onDeactive(viewer);
            activeTool = null;
        }
        // The array is kept as given, not copied; an activeIndex outside it, such as -1, leaves no
        // active tool.
        tools = items == null ? new IKJViewerTool[0] : items;
        if (activeIndex >= 0 && activeIndex < tools.length) {
            setActiveTool(tools[activeIndex]);
        }
    }

    /** 超出范围时返回 null */
    public IKJViewerTool get(int index) {
        return index >= 0 && index < tools.length ? tools[index] : null;
    }

    /** 名称不分大小写, 没有时返回 null */
    public IKJViewerTool findByName(Object name) {
        if (name == null) {
            return null;
        }
        for (IKJViewerTool t : tools) {
            Object n = t.getName();
            // Names are compared through toString ignoring case, so "text.seltool" finds
            // TXT_SEL_TOOL; a tool with a null name never matches, and the first match wins.
            if (n != null && n.toString().equalsIgnoreCase(name.toString())) {
                return t;
            }
        }
        return null;
    }

    public IKJViewerTool getActiveTool() {
        return activeTool;
    }

    public int indexOf(IKJViewerTool tool) {
        for (int i = 0; i < tools.length; i++) {
            if (tools[i] == tool) {
                return i;
            }
        }
        return -1;
    }

    /** 只能切换到池中的工具; null 或不在池中的工具被忽略 */
    public void setActiveTool(IKJViewerTool tool) {
        // Selecting the tool that is already active does nothing, so onActive is never sent twice
        // in a row.
        if (tool == null || tool == activeTool || indexOf(tool) < 0) {
            return;
        }
        if (activeTool != null) {
            activeTool.onDeactive(viewer);
        }
        activeTool = tool;
        tool.onActive(viewer);
    }
}
