package com.landelix.core.quova;

/**
 * What a Quova lookup found for one IP; network and location are never null, and fields the
 * service did not send stay unset.
 */
public class Response {
    private String ip;
    private boolean mapped;
    /**
     * Built here so getNetwork and getLocation never return null and callers fill them in place.
     */
    private Network network = new Network();
    private Location location = new Location();

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setMapped(boolean mapped) {
        this.mapped = mapped;
    }

    public Network getNetwork() {
        return network;
    }

    public Location getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return "Response{ip=" + ip + ", mapped=" + mapped + ", network=" + network + ", location=" + location + "}";
    }
}
