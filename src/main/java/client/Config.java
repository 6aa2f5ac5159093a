/*
 * Java proxy for a native configuration object that is identified by an integer reference number.
 * Every getter and setter is native, so it reads or writes that object's field directly, and
 * nothing is stored in Java. The constructors register the reference with Seq.trackGoRef, and
 * incRefnum adds one more reference through Seq.incGoRef. equals, hashCode and toString are all
 * built from the same thirty getters. Two different proxies therefore compare equal whenever every
 * field value matches. Loading the class touches Client first, so the native library is set up
 * before any native method here runs.
 */
package client;

import go.Seq;

import java.util.Arrays;

/**
 * Implements Seq.Proxy, so Seq can ask it for its reference number through incRefnum.
 */
public final class Config implements Seq.Proxy {
    /**
     * The handle to the native object, and the only state kept in Java. It is final, so a proxy
     * stays bound to one native object for its whole life.
     */
    private final int refnum;

    static {
        // Forces Client's static initializer (Seq.touch, then _init) to run before any native
        // method of Config can be invoked.
        Client.touch();
    }

    /**
     * Registers one more reference to the same native object with Seq.incGoRef and returns the
     * unchanged refnum. It never creates a new object.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Package-private. It wraps a native object whose refnum already exists instead of allocating
     * one, and it still starts tracking that refnum.
     */
    Config(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Allocates a new native object through __New, keeps the returned number as this proxy's
     * refnum and starts tracking it.
     */
    public Config() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Every accessor below crosses into native code on each call. Nothing is cached, so each pass
     * of equals, hashCode or toString reads all of the fields live.
     */
    public native String getLocalAddr();
    public native void setLocalAddr(String v);

    public native String getRemoteAddr();
    public native void setRemoteAddr(String v);

    public native String getKey();
    public native void setKey(String v);

    public native String getCrypt();
    public native void setCrypt(String v);

    public native String getMode();
    public native void setMode(String v);

    public native long getConn();
    public native void setConn(long v);

    public native long getAutoExpire();
    public native void setAutoExpire(long v);

    public native long getScavengeTTL();
    public native void setScavengeTTL(long v);

    public native long getMTU();
    public native void setMTU(long v);

    public native long getSndWnd();
    public native void setSndWnd(long v);

    public native long getRcvWnd();
    public native void setRcvWnd(long v);

    public native long getDataShard();
    public native void setDataShard(long v);

    public native long getParityShard();
    public native void setParityShard(long v);

    public native long getDSCP();
    public native void setDSCP(long v);

    public native boolean getNoComp();
    public native void setNoComp(boolean v);

    public native boolean getAckNodelay();
    public native void setAckNodelay(boolean v);

    public native long getNoDelay();
    public native void setNoDelay(long v);

    public native long getInterval();
    public native void setInterval(long v);

    public native long getResend();
    public native void setResend(long v);

    public native long getNoCongestion();
    public native void setNoCongestion(long v);

    public native long getSockBuf();
    public native void setSockBuf(long v);

    public native long getSmuxVer();
    public native void setSmuxVer(long v);

    public native long getSmuxBuf();
    public native void setSmuxBuf(long v);

    public native long getStreamBuf();
    public native void setStreamBuf(long v);

    public native long getKeepAlive();
    public native void setKeepAlive(long v);

    public native String getLog();
    public native void setLog(String v);

    public native String getSnmpLog();
    public native void setSnmpLog(String v);

    public native long getSnmpPeriod();
    public native void setSnmpPeriod(long v);

    public native boolean getQuiet();
    public native void setQuiet(boolean v);

    public native boolean getTCP();
    public native void setTCP(boolean v);

    /**
     * Creates the native object and returns its reference number. Only the public constructor
     * calls it.
     */
    private static native int __New();
    @Override
    public boolean equals(Object o) {
        // Any argument that is not a Config, null included, is unequal.
        if (o == null || !(o instanceof Config)) {
            return false;
        }
        Config that = (Config)o;
        // Null-safe string comparison: two nulls match, a single null does not, and otherwise
        // String.equals decides. The same pattern is repeated for each string field.
        String thisLocalAddr = this.getLocalAddr();
        String thatLocalAddr = that.getLocalAddr();
        if (thisLocalAddr == null) {
            if (thatLocalAddr != null)
                return false;
        } else if (!thisLocalAddr.equals(thatLocalAddr))
            return false;
        String thisRemoteAddr = this.getRemoteAddr();
        String thatRemoteAddr = that.getRemoteAddr();
        if (thisRemoteAddr == null) {
            if (thatRemoteAddr != null)
                return false;
        } else if (!thisRemoteAddr.equals(thatRemoteAddr))
            return false;
        String thisKey = this.getKey();
        String thatKey = that.getKey();
        if (thisKey == null) {
            if (thatKey != null)
                return false;
        } else if (!thisKey.equals(thatKey))
            return false;
        String thisCrypt = this.getCrypt();
        String thatCrypt = that.getCrypt();
        if (thisCrypt == null) {
            if (thatCrypt != null)
                return false;
        } else if (!thisCrypt.equals(thatCrypt))
            return false;
        String thisMode = this.getMode();
        String thatMode = that.getMode();
        if (thisMode == null) {
            if (thatMode != null)
                return false;
        } else if (!thisMode.equals(thatMode))
            return false;
        // Numeric and boolean fields compare by value. The first mismatch returns false without
        // reading the remaining fields.
        if (this.getConn() != that.getConn())
            return false;
        if (this.getAutoExpire() != that.getAutoExpire())
            return false;
        if (this.getScavengeTTL() != that.getScavengeTTL())
            return false;
        if (this.getMTU() != that.getMTU())
            return false;
        if (this.getSndWnd() != that.getSndWnd())
            return false;
        if (this.getRcvWnd() != that.getRcvWnd())
            return false;
        if (this.getDataShard() != that.getDataShard())
            return false;
        if (this.getParityShard() != that.getParityShard())
            return false;
        if (this.getDSCP() != that.getDSCP())
            return false;
        if (this.getNoComp() != that.getNoComp())
            return false;
        if (this.getAckNodelay() != that.getAckNodelay())
            return false;
        if (this.getNoDelay() != that.getNoDelay())
            return false;
        if (this.getInterval() != that.getInterval())
            return false;
        if (this.getResend() != that.getResend())
            return false;
        if (this.getNoCongestion() != that.getNoCongestion())
            return false;
        if (this.getSockBuf() != that.getSockBuf())
            return false;
        if (this.getSmuxVer() != that.getSmuxVer())
            return false;
        if (this.getSmuxBuf() != that.getSmuxBuf())
            return false;
        if (this.getStreamBuf() != that.getStreamBuf())
            return false;
        if (this.getKeepAlive() != that.getKeepAlive())
            return false;
        // The log strings use the same null-safe comparison as the address and key fields above.
        String thisLog = this.getLog();
        String thatLog = that.getLog();
        if (thisLog == null) {
            if (thatLog != null)
                return false;
        } else if (!thisLog.equals(thatLog))
            return false;
        String thisSnmpLog = this.getSnmpLog();
        String thatSnmpLog = that.getSnmpLog();
        if (thisSnmpLog == null) {
            if (thatSnmpLog != null)
                return false;
        } else if (!thisSnmpLog.equals(thatSnmpLog))
            return false;
        // Numeric and boolean comparison resumes here for the last three fields.
        if (this.getSnmpPeriod() != that.getSnmpPeriod())
            return false;
        if (this.getQuiet() != that.getQuiet())
            return false;
        if (this.getTCP() != that.getTCP())
            return false;
        // Reached only when all thirty fields match. Identity and refnum are never compared, so
        // two separate native objects with identical settings are equal.
        return true;
    }

    @Override
    public int hashCode() {
        // Boxes the same thirty values that equals compares, so equal configs always produce equal
        // hashes. The values are read live, so a setter call changes the hash, and a Config kept
        // as a hash key must not be modified.
        return Arrays.hashCode(new Object[] {getLocalAddr(), getRemoteAddr(), getKey(), getCrypt(), getMode(), getConn(), getAutoExpire(), getScavengeTTL(), getMTU(), getSndWnd(), getRcvWnd(), getDataShard(), getParityShard(), getDSCP(), getNoComp(), getAckNodelay(), getNoDelay(), getInterval(), getResend(), getNoCongestion(), getSockBuf(), getSmuxVer(), getSmuxBuf(), getStreamBuf(), getKeepAlive(), getLog(), getSnmpLog(), getSnmpPeriod(), getQuiet(), getTCP()});
    }

    @Override
    public String toString() {
        // Produces Config{Name:value,...} in the same field order as equals. A comma follows every
        // entry, the last (TCP) included, and null strings print as null.
        StringBuilder b = new StringBuilder();
        b.append("Config").append("{");
        b.append("LocalAddr:").append(getLocalAddr()).append(",");
        b.append("RemoteAddr:").append(getRemoteAddr()).append(",");
        b.append("Key:").append(getKey()).append(",");
        b.append("Crypt:").append(getCrypt()).append(",");
        b.append("Mode:").append(getMode()).append(",");
        b.append("Conn:").append(getConn()).append(",");
        b.append("AutoExpire:").append(getAutoExpire()).append(",");
        b.append("ScavengeTTL:").append(getScavengeTTL()).append(",");
        b.append("MTU:").append(getMTU()).append(",");
        b.append("SndWnd:").append(getSndWnd()).append(",");
        b.append("RcvWnd:").append(getRcvWnd()).append(",");
        b.append("DataShard:").append(getDataShard()).append(",");
        b.append("ParityShard:").append(getParityShard()).append(",");
        b.append("DSCP:").append(getDSCP()).append(",");
        b.append("NoComp:").append(getNoComp()).append(",");
        b.append("AckNodelay:").append(getAckNodelay()).append(",");
        b.append("NoDelay:").append(getNoDelay()).append(",");
        b.append("Interval:").append(getInterval()).append(",");
        b.append("Resend:").append(getResend()).append(",");
        b.append("NoCongestion:").append(getNoCongestion()).append(",");
        b.append("SockBuf:").append(getSockBuf()).append(",");
        b.append("SmuxVer:").append(getSmuxVer()).append(",");
        b.append("SmuxBuf:").append(getSmuxBuf()).append(",");
        b.append("StreamBuf:").append(getStreamBuf()).append(",");
        b.append("KeepAlive:").append(getKeepAlive()).append(",");
        b.append("Log:").append(getLog()).append(",");
        b.append("SnmpLog:").append(getSnmpLog()).append(",");
        b.append("SnmpPeriod:").append(getSnmpPeriod()).append(",");
        b.append("Quiet:").append(getQuiet()).append(",");
        b.append("TCP:").append(getTCP()).append(",");
        return b.append("}").toString();
    }

}
