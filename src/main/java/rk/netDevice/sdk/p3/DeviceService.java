package rk.netDevice.sdk.p3;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.internal.StringUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * P3协议 设备服务
 */
public class DeviceService {
    /**
     * Created eagerly when the class loads. The constructor is private, so getInstance is the only
     * way to get an instance.
     */
    private static DeviceService instance = new DeviceService();

    /**
     * 获取本实例
     *
     * @return
     */
    public static DeviceService getInstance() {
        return instance;
    }

    private DeviceService() {
    }

    /**
     * Stays null until the first addDataListener call, so removeDataListener and notifyListeners
     * check for null first. Being a CopyOnWriteArraySet, it holds equal listeners only once, and
     * the worker thread can notify them while another thread adds or removes one.
     */
    private Collection<IDataListener> dataListeners;

    /**
     * 添加数据 监听器
     *
     * @param listener
     */
    public void addDataListener(IDataListener listener) {
        if (dataListeners == null) dataListeners = new CopyOnWriteArraySet<>();
        dataListeners.add(listener);
    }

    /**
     * 删除数据 监听器
     *
     * @param listener
     */
    public void removeDataListener(IDataListener listener) {
        if (dataListeners == null) return;
        dataListeners.remove(listener);
    }

    /**
     * 设置参数词典文件路径
     * @param fileName
     */
    public void setParamFile(String fileName){
        DeviceParamManager.getInstance().setParamFile(fileName);
    }

    /**
     * Maps a device address to the channel context of that device's latest connection, one entry
     * per address. The field is static, so every caller shares it. It is filled by InboundHandler
     * and emptied by stop and when start ends. Entries are not removed when a connection closes. A
     * present key only shows that the address has connected since the last clear.
     */
    private static Map<Integer, ChannelHandlerContext> deviceChannel = new ConcurrentHashMap<>();
    private volatile ChannelFuture channelFuture = null;
    private volatile boolean isRunning = false;

    /**
     * 启动服务
     *
     * @param ip
     * @param port
     * @throws InterruptedException
     */
    public void start(String ip, int port) throws InterruptedException {
        // A second call while the server runs returns at once. Otherwise start blocks the calling
        // thread until the server channel closes. An empty ip listens on all interfaces; any
        // other ip, loopback included, listens on that address only.
        synchronized (this) {
            if (isRunning == true) return;
            isRunning = true;
        }
        // A thread count of 0 lets Netty pick its default. The worker group has one thread, so
        // reads and handlers for every device connection run one after another on it.
        EventLoopGroup bossGroup = new NioEventLoopGroup(0);
        EventLoopGroup workerGroup = new NioEventLoopGroup(1);

        try {
            ServerBootstrap serverBootstrap = new ServerBootstrap();
            serverBootstrap.group(bossGroup, workerGroup);
            serverBootstrap.channel(NioServerSocketChannel.class);
            serverBootstrap.option(ChannelOption.SO_BACKLOG, 1024);
            serverBootstrap.childOption(ChannelOption.SO_KEEPALIVE, true);

            serverBootstrap.childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel ch) throws Exception {
                    // Frame length = 5 + 2 + field value + 5. A field value of 20 gives a 32-byte
                    // frame. Nothing is stripped, so Resolver gets the whole frame. A frame over
                    // 2048 bytes raises an exception, and exceptionCaught closes that connection.
                    ChannelPipeline p = ch.pipeline();
                    // 长度字段位于偏移5处，占2字节
                    p.addLast(new LengthFieldBasedFrameDecoder(2048, 5,
                            2, 5, 0));
                    p.addLast(new InboundHandler());
                }
            });
            // sync() blocks until the port is bound. A bind failure throws; the finally block
            // cleans up and the exception goes on to the caller.
            channelFuture = StringUtil.isNullOrEmpty(ip) ? serverBootstrap.bind(port).sync() : serverBootstrap.bind(ip, port).sync();
            // Blocks until stop closes the server channel.
            channelFuture.channel().closeFuture().sync();
        } finally {
            // Runs after a normal close and after any exception, including a failed bind. It
            // resets isRunning so start can be called again.
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
            deviceChannel.clear();
            isRunning = false;
        }

    }

    /**
     * 停止服务
     */
    public void stop() {
        // Closes only the server channel. Shutting down the event loop groups and resetting
        // isRunning happen in start's finally block.
        if (isRunning == true && channelFuture != null) {
            deviceChannel.clear();
            channelFuture.channel().close();
        }
    }

    /**
     * Each call receives one complete frame produced by the length decoder.
     */
    class InboundHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            try {
                // Copying into a byte array lets the finally block release the Netty buffer.
                ByteBuf buf = (ByteBuf) msg;
                byte[] req = new byte[buf.readableBytes()];
                buf.readBytes(req);
                DataFrame data = Resolver.resolve(req);
                // A frame that Resolver cannot parse closes the connection.
                if (data == null) {
                    ctx.close();
                    return;
                }
                // The latest connection wins. A new connection from an address already in the map
                // closes the old context and replaces it.
                if (deviceChannel.containsKey(data.getDeviceAddr())) {
                    ChannelHandlerContext old = deviceChannel.get(data.getDeviceAddr());
                    if (old != ctx) {
                        old.close();
                        deviceChannel.put(data.getDeviceAddr(), ctx);
                    }
                } else {
                    deviceChannel.put(data.getDeviceAddr(), ctx);
                }

                // The ack is written before listeners run, so time spent in listeners does not
                // delay it.
                if (data.isNeedAck() == true) {
                    byte[] ack = data.getDownstreamFrame();
                    if (ack != null) {
                        ByteBuf bufAck = ctx.alloc().buffer();
                        bufAck.writeBytes(ack);
                        ctx.write(bufAck);
                        ctx.flush();
                    }
                }
                // Listeners run on the single worker thread. A listener that blocks stalls every
                // device connection.
                notifyListeners(data,ctx);
            } finally {
                // Releasing in finally frees the frame on the error path too.
                ReferenceCountUtil.release(msg);
            }
        }

        /**
         * Casts assume Resolver returns the subclass matching each mark code. Codes 0002 and 0003
         * both go to receiveRealTimeData. Unknown codes reach no listener.
         */
        private void notifyListeners(DataFrame data, ChannelHandlerContext ctx) {
            if (dataListeners == null) return;
            Iterator<IDataListener> iter = dataListeners.iterator();
            while (iter.hasNext()) {
                IDataListener listener = iter.next();
                String markCode = data.getMarkCode();
                switch (markCode) {
                    case "0000": //登录包
                        listener.receiveLoginData((LoginData) data);
                        break;
                    case "0001": //遥控响应包
                        listener.receiveTelecontrolAck((TelecontrolAck) data);
                        break;
                    case "0002"://心跳包
                    case "0003"://主动上传包(实时数据)
                        listener.receiveRealTimeData((RealTimeData) data);
                        break;
                    case "0004": //存储数据包
                        listener.receiveStoreData((StoreData) data);
                        break;
                    case "0005": //回复数据条数
                        listener.receiveStoreDataCount((StoreDataCount) data);
                        break;
                    case "0006": //读取数据包
                        listener.receiveStoreDataAck((StoreDataAck) data);
                        break;
                    case "0007": //对时响应包
                        listener.receiveTimingAck((TimingAck) data);
                        break;
                    case "0009": //参数词典ID列表 响应包
                        listener.receiveParamIds((ParamIds) data);
                        break;
                    case "000A": //参数词典 响应包
                        listener.receiveParamItems((ParamItems) data);
                        break;
                    case "000B": //受影响的参数 响应包
                        listener.receiveAffectedParamItems((AffectedParamItems) data);
                        break;
                    case "000C": //透传数据确认帧
                        listener.receiveDataTransAck((DataTransAck) data);
                        break;
                }
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            // Any pipeline error closes only this connection. Its map entry stays until the
            // address connects again or the map is cleared.
            ctx.close();
        }
    }

    /**
     * True means the bytes were queued for writing. The write completes asynchronously, so true
     * does not confirm that the device received them.
     */
    private boolean sendData(ChannelHandlerContext ctx, byte[] data) {
        try {
            ByteBuf bufAck = ctx.alloc().buffer();
            bufAck.writeBytes(data);
            ctx.write(bufAck);
            ctx.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 遥控
     *
     * @param deviceAddr 设备地址
     * @param seqNum     序列号
     * @param paramList  参数集合
     * @return
     */
    public boolean telecontrol(int deviceAddr, short seqNum, List<TelecontrolParam> paramList) {
        // Each command method follows this pattern. It returns false if the address has no entry
        // in deviceChannel; otherwise it returns the result of sendData.
        if (deviceChannel.containsKey(deviceAddr)) {
            byte[] data = new Command.Telecontrol(deviceAddr, seqNum, paramList).getDownstreamFrame();
            return sendData(deviceChannel.get(deviceAddr), data);
        }
        return false;
    }

    /**
     * 召测实时数据
     *
     * @param deviceAddr 设备地址
     * @param seqNum     序列号
     * @return
     */
    public boolean callRealTimeData(int deviceAddr, short seqNum) {
        if (deviceChannel.containsKey(deviceAddr)) {
            byte[] data = new Command.CallRealTimeData(deviceAddr, seqNum).getDownstreamFrame();
            return sendData(deviceChannel.get(deviceAddr), data);
        }
        return false;
    }

    /**
     * 对时
     *
     * @param deviceAddr 设备地址
     * @param seqNum     序列号
     * @return
     */
    public boolean timing(int deviceAddr, short seqNum) {
        if (deviceChannel.containsKey(deviceAddr)) {
            byte[] data = new Command.Timing(deviceAddr, seqNum).getDownstreamFrame();
            return sendData(deviceChannel.get(deviceAddr), data);
        }
        return false;
    }

    /**
     * 读取数据条数
     *
     * @param deviceAddr 设备地址
     * @param seqNum     序列号
     * @return
     */
    public boolean readStoreDataCount(int deviceAddr, short seqNum) {
        if (deviceChannel.containsKey(deviceAddr)) {
            byte[] data = new Command.ReadStoreDataCount(deviceAddr, seqNum).getDownstreamFrame();
            return sendData(deviceChannel.get(deviceAddr), data);
        }
        return false;
    }

    /**
     * 读取存储数据
     *
     * @param deviceAddr 设备地址
     * @param seqNum     序列号
     * @return
     */
    public boolean readStoreData(int deviceAddr, short seqNum) {
        if (deviceChannel.containsKey(deviceAddr)) {
            byte[] data = new Command.ReadStoreData(deviceAddr, seqNum).getDownstreamFrame();
            return sendData(deviceChannel.get(deviceAddr), data);
        }
        return false;
    }

    /**
     * 读参数词典ID列表
     *
     * @param deviceAddr 设备地址
     * @param seqNum     序列号
     * @return
     */
    public boolean readParamItemsIds(int deviceAddr, short seqNum) {
        if (deviceChannel.containsKey(deviceAddr)) {
            byte[] data = new Command.ReadParamItemsIds(deviceAddr, seqNum).getDownstreamFrame();
            return sendData(deviceChannel.get(deviceAddr), data);
        }
        return false;
    }

    /**
     * 读取参数词典
     *
     * @param deviceAddr 设备地址
     * @param seqNum     序列号
     * @param paramIds   参数ID集合
     * @return
     */
    public boolean readParamItems(int deviceAddr, short seqNum, List<Short> paramIds) {
        if (deviceChannel.containsKey(deviceAddr)) {
            byte[] data = new Command.ReadParamItems(deviceAddr, seqNum, paramIds).getDownstreamFrame();
            return sendData(deviceChannel.get(deviceAddr), data);
        }
        return false;
    }

    /**
     * 设置参数
     *
     * @param deviceAddr 设备地址
     * @param seqNum     序列号
     * @param paramItems 参数集合
     * @return
     */
    public boolean writeParamItems(int deviceAddr, short seqNum, List<ParamItem> paramItems) {
        if (deviceChannel.containsKey(deviceAddr)) {
            byte[] data = new Command.WriteParamItems(deviceAddr, seqNum, paramItems).getDownstreamFrame();
            return sendData(deviceChannel.get(deviceAddr), data);
        }
        return false;
    }

    /**
     * 设备重启
     *
     * @param deviceAddr 设备地址
     * @param seqNum     序列号
     * @return
     */
    public boolean reboot(int deviceAddr, short seqNum) {
        if (deviceChannel.containsKey(deviceAddr)) {
            byte[] data = new Command.Reboot(deviceAddr, seqNum).getDownstreamFrame();
            return sendData(deviceChannel.get(deviceAddr), data);
        }
        return false;
    }
}
