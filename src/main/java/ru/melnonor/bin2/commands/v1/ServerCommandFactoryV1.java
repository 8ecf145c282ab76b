/*
 * Builds protocol command objects, each stamped with a fresh packet number, a source address and a
 * destination address. Every builder except arbitrary first calls getPacketNumber, which
 * increments a shared counter under a lock. As a result, commands built from several threads on
 * one factory get distinct numbers until the short counter wraps. Most builders send to the
 * default destination held in dstAddress, while the overloads that take an address use that
 * address instead. Each call returns a new command, and the factory keeps no reference to it.
 */
package ru.melnonor.bin2.commands.v1;

import java.nio.ByteBuffer;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.melnonor.bin2.commands.ArbitraryCommand;
import ru.melnonor.bin2.commands.BaseCommand;
import ru.melnonor.bin2.commands.CommandV1;
import ru.melnonor.bin2.commands.DateTimeSyncCommand;
import ru.melnonor.bin2.commands.EspInfoRequest;
import ru.melnonor.bin2.commands.GetNetRequest;
import ru.melnonor.bin2.commands.mega.MgEspInfoClientRequest;
import ru.melnonor.bin2.commands.mega.MgGetNetRequest;
import ru.melnonor.bin2.commands.mega.MgMobSigLevelRequest;
import ru.melnonor.bin2.commands.mega.MgSimActiveRequest;
import ru.melnonor.bin2.commands.mega.MgSimImsiRequest;
import ru.melnonor.bin2.commands.v1.elmeter.ElMeterCntGet;
import ru.melnonor.bin2.commands.v1.lock.LockGet;
import ru.melnonor.bin2.commands.v1.lock.LockSet;
import ru.melnonor.bin2.commands.v1.outs.OutGet;
import ru.melnonor.bin2.commands.v1.outs.OutSet;
import ru.melnonor.bin2.commands.v1.outs.QueryOutAttr;
import ru.melnonor.bin2.commands.v1.temperature.TemperatureGet;

public class ServerCommandFactoryV1 {
    /**
     * Last packet number handed out. It starts at 0, so the first command built gets 1. Only read
     * or written while sync is held.
     */
    private short packetNumber = 0;
    /**
     * Source address put into every numbered command built here; nothing in this class reassigns
     * it.
     */
    private byte srcAddress    = (byte) 0xfd;

    /**
     * Default destination for the builders without an address parameter; also never reassigned in
     * this class.
     */
    private byte dstAddress    = (byte) 0xff;

    /**
     * Serialises increments of packetNumber so two threads never receive the same value from one
     * increment.
     */
    private final Lock sync = new ReentrantLock();

    public ServerCommandFactoryV1() {
    }

    /**
     * Returns the next number. The compound += narrows back to short, so the value after 32767 is
     * -32768, and the counter passes 0 and returns to 1 after 65536 calls. The unlock sits in
     * finally so the lock is released even if the body fails.
     */
    private short getPacketNumber() {
        sync.lock();
        try {
            packetNumber += 1;
            return packetNumber;
        } finally {
            sync.unlock();
        }
    }

    /**
     * Each builder call consumes one packet number, so two requests built back to back have
     * numbers differing by one.
     */
    public CommandV1 deviceAuthRequest() {
        return new DeviceAuthRequest(getPacketNumber(), srcAddress, this.dstAddress);
    }

    /**
     * Same request as above, but sent to the given address instead of the default destination.
     */
    public CommandV1 deviceAuthRequest(byte address) {
        return new DeviceAuthRequest(getPacketNumber(), srcAddress, address);
    }

    public CommandV1 deviceInfoRequest() {
        return new DeviceInfoRequest(getPacketNumber(), srcAddress, this.dstAddress);
    }

    public CommandV1 deviceInfoRequest(byte address) {
        return new DeviceInfoRequest(getPacketNumber(), this.srcAddress, address);
    }

    public CommandV1 deviceInfo1Request() {
        return new DeviceInfo1Request(getPacketNumber(), this.srcAddress, this.dstAddress);
    }

    public CommandV1 gsmSigLevelRequest() {
        return new GsmSigLevRequest(getPacketNumber(), this.srcAddress, this.dstAddress);
    }

    public CommandV1 espInfoRequest() {
        return new EspInfoRequest(getPacketNumber(), this.srcAddress, this.dstAddress);
    }

    public CommandV1 getNetRequest() {
        return new GetNetRequest(getPacketNumber(), this.srcAddress, this.dstAddress);
    }

    public BaseCommand allowHistoryRequest(boolean allow) {
        return new AllowHistoryRequest(getPacketNumber(), srcAddress, dstAddress, allow);
    }

    public BaseCommand followCommand(boolean followEnabled) {
        return new DeviceFollowCommand(getPacketNumber(), srcAddress, dstAddress, followEnabled);
    }

    public BaseCommand queryInputs() {
        return new QueryInputType(getPacketNumber(), srcAddress, dstAddress);
    }

    /**
     * The int index is narrowed to short, so out-of-range values wrap: 65537 becomes 1 and 40000
     * becomes -25536. The same holds for the other query*Input builders.
     */
    public BaseCommand queryDigitalInput(int inputNum) {
        return new QueryDigitalInput(getPacketNumber(), srcAddress, dstAddress, (short)inputNum);
    }

    public BaseCommand queryAnalogInput(int inputNum) {
        return new QueryAnalogInput(getPacketNumber(), srcAddress, dstAddress, (short)inputNum);
    }

    public BaseCommand queryFrequencyInput(int inputNum) {
        return new QueryFrequencyInput(getPacketNumber(), srcAddress, dstAddress, (short)inputNum);
    }

    public BaseCommand queryPulseInput(int inputNum) {
        return new QueryPulseInput(getPacketNumber(), srcAddress, dstAddress, (short)inputNum);
    }

    public BaseCommand areaCommand(int area, boolean set) {
        return new DeviceAreaCommand(getPacketNumber(), srcAddress, dstAddress, area, set);
    }

    public BaseCommand getPhoneOverSmsCommand(String phone, String reqIdent) {
        return new GetPhoneOverSmsCommand(getPacketNumber(), srcAddress, dstAddress, phone, reqIdent);
    }

    public BaseCommand queryAreaState() {
        return new DeviceQueryAreaStateCommand(getPacketNumber(), srcAddress, dstAddress);
    }

    public BaseCommand queryPartition() {
        return new DeviceQueryPartitionCommand(getPacketNumber(), srcAddress, dstAddress);
    }

    public BaseCommand outCommand(int outNum, boolean on) {
        return new DeviceOutCommand(getPacketNumber(), srcAddress, dstAddress, outNum, on);
    }

    public BaseCommand queryOutState(int outNum) {
        return new DeviceQueryOutStateCommand(getPacketNumber(), srcAddress, dstAddress, outNum);
    }

    public BaseCommand queryTemperature() {
        return new TemperatureGet(getPacketNumber(), srcAddress, dstAddress);
    }

    public BaseCommand queryVrOut(int outNum) {
        return new DeviceQueryVrOutCommand(getPacketNumber(), srcAddress, dstAddress, outNum);
    }

    public BaseCommand queryFollowState() {
        return new DeviceQueryFollowStateCommand(getPacketNumber(), srcAddress, dstAddress);
    }

    public BaseCommand querySttPartitions() {
        return new QuerySttPartitions(getPacketNumber(), srcAddress, dstAddress);
    }

    public BaseCommand querySttId() {
        return new QuerySttId(getPacketNumber(), srcAddress, dstAddress);
    }

    public BaseCommand querySttZones() {
        return new QuerySttZones(getPacketNumber(), srcAddress, dstAddress);
    }

    public BaseCommand queryOutAttr() {
        return new QueryOutAttr(getPacketNumber(), srcAddress, dstAddress);
    }

    public BaseCommand getOut(int outNum) {
        return new OutGet(getPacketNumber(), srcAddress, dstAddress, outNum);
    }

    public BaseCommand setOut(int outNum, boolean on) {
        return new OutSet(getPacketNumber(), srcAddress, dstAddress, outNum, on);
    }

    public BaseCommand lock(boolean on, String message) {
        return new LockSet(getPacketNumber(), srcAddress, dstAddress, on, message);
    }

    public BaseCommand getLock() {
        return new LockGet(getPacketNumber(), srcAddress, dstAddress);
    }

    /**
     * getPacketNumber is evaluated before the constructor runs, so a number is consumed even when
     * BootSerCommand throws.
     */
    public BaseCommand bootSer(int firstBlockNum, ByteBuffer data) throws Exception {
        return new BootSerCommand(getPacketNumber(), srcAddress, dstAddress, firstBlockNum, data);
    }

    /**
     * The dstAddress parameter shadows the field, so this overload targets the given address. The
     * bootCrc32 and bootWrite overloads that take an address behave the same way.
     */
    public BaseCommand bootSer(int firstBlockNum, ByteBuffer data, byte dstAddress) throws Exception {
        return new BootSerCommand(getPacketNumber(), srcAddress, dstAddress, firstBlockNum, data);
    }

    public BaseCommand bootCrc32(int length, int crc) {
        return new BootCrc32Command(getPacketNumber(), srcAddress, dstAddress, length, crc);
    }

    public BaseCommand bootCrc32(int length, int crc, byte dstAddress) {
        return new BootCrc32Command(getPacketNumber(), srcAddress, dstAddress, length, crc);
    }

    public BaseCommand bootWrite() {
        return new BootWriteCommand(getPacketNumber(), srcAddress, dstAddress);
    }

    public BaseCommand bootWrite(byte dstAddress) {
        return new BootWriteCommand(getPacketNumber(), srcAddress, dstAddress);
    }

    /**
     * The only builder that draws no packet number, so the counter does not advance for arbitrary
     * commands.
     */
    public BaseCommand arbitrary(String str) {
        return new ArbitraryCommand(str);
    }

    /**
     * Takes no address argument; it builds a QueryAddrRS485 for the default destination.
     */
    public BaseCommand setAddrRS485() {
        return new QueryAddrRS485(getPacketNumber(), srcAddress, dstAddress);
    }

    public BaseCommand queryElMeterCnt() {
        return new ElMeterCntGet(getPacketNumber(), srcAddress, dstAddress);
    }

    /**
     * The time zone is passed to the command unchanged, so which zone is used is up to the caller.
     */
    public BaseCommand syncDateTime(TimeZone timeZone) {
        return new DateTimeSyncCommand(getPacketNumber(), srcAddress, dstAddress, timeZone);
    }

    public BaseCommand lbsGet() {
        return new GetLbsCommand(getPacketNumber(), srcAddress, dstAddress);
    }

    /**
     * The mg builders create request types from the mega package but share the same numbering and
     * addresses as the rest.
     */
    public BaseCommand mgEspInfo() {
        return new MgEspInfoClientRequest(getPacketNumber(), srcAddress, dstAddress);
    }

    public BaseCommand mgGetNet() {
        return new MgGetNetRequest(getPacketNumber(), srcAddress, dstAddress);
    }

    public BaseCommand mgMobSigLevel() {
        return new MgMobSigLevelRequest(getPacketNumber(), srcAddress, dstAddress);
    }

    public BaseCommand mgSimImsi() {
        return new MgSimImsiRequest(getPacketNumber(), srcAddress, dstAddress);
    }

    public BaseCommand mgSimActive() {
        return new MgSimActiveRequest(getPacketNumber(), srcAddress, dstAddress);
    }
}
