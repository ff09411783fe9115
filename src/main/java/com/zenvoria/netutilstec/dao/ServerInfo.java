/*
 * Data holder for the server list: each ServerInfo is a group with its own link fields and an
 * optional list of child nodes of nearly the same shape. Names per language come from
 * NodeNamesBean, and delay is filled in by the app after a ping, not by the server. The defaults
 * keep nested objects non-null and mark delay as not tested, so a freshly parsed entry can be
 * shown before any ping runs.
 */
package com.zenvoria.netutilstec.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of "data" in the app/v2/vpsNode/list reply: a location group, which is a node itself when
 * childrenNode is empty. delay is not sent by the server: it is the measured ping in ms, 10000 for
 * no reply ("N/A") and 10001 for not tested yet (label hidden).
 */
public class ServerInfo {
    private String id;
    private String serverId;
    private String link;
    private String wgLink;
    private String nodeIp;
    private String enSimpleName;
    private String enNodeName;
    private String cnNodeName;
    /**
     * Starts non-null, so reading a name needs no null check unless the reply or a setter puts
     * null here.
     */
    private NodeNamesBean nodeNames = new NodeNamesBean();
    /**
     * 0 when the reply omits it, which reads as not VIP.
     */
    private int isVip;
    /**
     * Both markers lie above any real ping, e.g. 85 < 10000 < 10001, so ascending delay order
     * lists measured nodes first, then unreachable ones, then untested ones.
     */
    private int delay = 10001;
    /**
     * Empty means this group is itself the node to connect to.
     */
    private List<ChildrenNodeBean> childrenNode = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getServerId() { return serverId; }
    public void setServerId(String serverId) { this.serverId = serverId; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getWgLink() { return wgLink; }
    public void setWgLink(String wgLink) { this.wgLink = wgLink; }
    public String getNodeIp() { return nodeIp; }
    public void setNodeIp(String nodeIp) { this.nodeIp = nodeIp; }
    /** An ISO country code (flag asset) or an http icon URL. */
    public String getEnSimpleName() { return enSimpleName; }
    public void setEnSimpleName(String enSimpleName) { this.enSimpleName = enSimpleName; }
    public String getEnNodeName() { return enNodeName; }
    public void setEnNodeName(String enNodeName) { this.enNodeName = enNodeName; }
    public String getCnNodeName() { return cnNodeName; }
    public void setCnNodeName(String cnNodeName) { this.cnNodeName = cnNodeName; }
    public NodeNamesBean getNodeNames() { return nodeNames; }
    public void setNodeNames(NodeNamesBean nodeNames) { this.nodeNames = nodeNames; }
    /** 1 marks a VIP node. */
    public int getIsVip() { return isVip; }
    public void setIsVip(int isVip) { this.isVip = isVip; }
    public int getDelay() { return delay; }
    /**
     * Set after a ping; 10000 and 10001 are markers, not times.
     */
    public void setDelay(int delay) { this.delay = delay; }
    public List<ChildrenNodeBean> getChildrenNode() { return childrenNode; }
    /**
     * The list is stored as given, so later changes to the caller's list show here.
     */
    public void setChildrenNode(List<ChildrenNodeBean> childrenNode) { this.childrenNode = childrenNode; }

    /** A node (city) under a group; its fields mean the same as the group's. */
    public static class ChildrenNodeBean {
        private String id;
        private String serverId;
        private String link;
        private String wgLink;
        private String nodeIp;
        private NodeNamesBean nodeNames = new NodeNamesBean();
        private int isVip;
        /**
         * Same 10001 default as the group, so a child counts as untested until its own ping.
         */
        private int delay = 10001;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getServerId() { return serverId; }
        public void setServerId(String serverId) { this.serverId = serverId; }
        public String getLink() { return link; }
        public void setLink(String link) { this.link = link; }
        public String getWgLink() { return wgLink; }
        public void setWgLink(String wgLink) { this.wgLink = wgLink; }
        public String getNodeIp() { return nodeIp; }
        public void setNodeIp(String nodeIp) { this.nodeIp = nodeIp; }
        public NodeNamesBean getNodeNames() { return nodeNames; }
        public void setNodeNames(NodeNamesBean nodeNames) { this.nodeNames = nodeNames; }
        public int getIsVip() { return isVip; }
        public void setIsVip(int isVip) { this.isVip = isVip; }
        public int getDelay() { return delay; }
        public void setDelay(int delay) { this.delay = delay; }
    }

    /**
     * The node name per app language: sa is Arabic, ir Persian, id Indonesian, in Hindi; callers fall
     * back to en.
     */
    public static class NodeNamesBean {
        private String en;
        private String cn;
        private String fr;
        private String es;
        private String pt;
        private String sa;
        private String ir;
        /**
         * id here is the Indonesian name, unrelated to the group's or the child's id.
         */
        private String id;
        /**
         * in is a Kotlin keyword, so Kotlin code reaching this property must write it in
         * backticks.
         */
        private String in;

        public String getEn() { return en; }
        public void setEn(String en) { this.en = en; }
        public String getCn() { return cn; }
        public void setCn(String cn) { this.cn = cn; }
        public String getFr() { return fr; }
        public void setFr(String fr) { this.fr = fr; }
        public String getEs() { return es; }
        public void setEs(String es) { this.es = es; }
        public String getPt() { return pt; }
        public void setPt(String pt) { this.pt = pt; }
        public String getSa() { return sa; }
        public void setSa(String sa) { this.sa = sa; }
        public String getIr() { return ir; }
        public void setIr(String ir) { this.ir = ir; }
        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getIn() { return in; }
        public void setIn(String in) { this.in = in; }
    }
}
