// Package client is a KCP tunnel client: it listens for TCP and carries each connection as an
// smux stream over KCP sessions to the server named in its settings. gobind makes the Java
// proxies client.Client and client.Config from it.
package client

import (
	"crypto/sha1"
	"encoding/csv"
	"encoding/json"
	"fmt"
	"io"
	"log"
	"math/rand/v2"
	"net"
	"os"
	"strconv"
	"time"

	"github.com/golang/snappy"
	"github.com/xtaci/kcp-go/v5"
	"github.com/xtaci/smux"
	"github.com/xtaci/tcpraw"
	"golang.org/x/crypto/pbkdf2"
)

// SALT is mixed into the key derivation.
const SALT = "kcp-go"

// VERSION is set by the build to the project's version.
var VERSION string

// Config holds the tunnel settings; CLIENT_CONFIG's JSON uses these field names as keys.
type Config struct {
	LocalAddr    string
	RemoteAddr   string
	Key          string
	Crypt        string
	Mode         string
	Conn         int
	AutoExpire   int
	ScavengeTTL  int
	MTU          int
	SndWnd       int
	RcvWnd       int
	DataShard    int
	ParityShard  int
	DSCP         int
	NoComp       bool
	AckNodelay   bool
	NoDelay      int
	Interval     int
	Resend       int
	NoCongestion int
	SockBuf      int
	SmuxVer      int
	SmuxBuf      int
	StreamBuf    int
	KeepAlive    int
	Log          string
	SnmpLog      string
	SnmpPeriod   int
	Quiet        bool
	TCP          bool
}

// Run serves localAddr:port until it fails; it returns 1 at once when it cannot start.
func Run(port int32, logLevel string, localAddr string, noDefaultRoute bool) int32 {
	logger := log.New(os.Stderr, "", log.LstdFlags)
	config := Config{Crypt: "aes", Mode: "fast", Conn: 1, ScavengeTTL: 600, MTU: 1350, SndWnd: 128, RcvWnd: 512,
		DataShard: 10, ParityShard: 3, SockBuf: 4194304, SmuxVer: 1, SmuxBuf: 4194304, StreamBuf: 2097152,
		KeepAlive: 10, SnmpPeriod: 60}
	if path := os.Getenv("CLIENT_CONFIG"); path != "" {
		data, err := os.ReadFile(path)
		if err == nil {
			err = json.Unmarshal(data, &config)
		}
		if err != nil {
			logger.Println("settings:", err)
			return 1
		}
	}
	config.LocalAddr = net.JoinHostPort(localAddr, strconv.Itoa(int(port)))
	if config.Log != "" {
		f, err := os.OpenFile(config.Log, os.O_WRONLY|os.O_CREATE|os.O_APPEND, 0644)
		if err != nil {
			logger.Println("log:", err)
			return 1
		}
		defer f.Close()
		logger.SetOutput(f)
	}

	block, err := blockCrypt(config.Crypt, pbkdf2.Key([]byte(config.Key), []byte(SALT), 4096, 32, sha1.New))
	if err != nil {
		logger.Println(err)
		return 1
	}
	modes := map[string][4]int{"normal": {0, 40, 2, 1}, "fast": {0, 30, 2, 1}, "fast2": {1, 20, 2, 1}, "fast3": {1, 10, 2, 1},
		"manual": {config.NoDelay, config.Interval, config.Resend, config.NoCongestion}}
	mode, ok := modes[config.Mode]
	if !ok {
		logger.Println("unknown mode:", config.Mode)
		return 1
	}
	listener, err := net.Listen("tcp", config.LocalAddr)
	if err != nil {
		logger.Println(err)
		return 1
	}
	defer listener.Close()
	logger.Println("version:", VERSION, "listening on:", listener.Addr(), "remote:", config.RemoteAddr)
	if config.SnmpLog != "" {
		go snmpLogger(logger, config.SnmpLog, config.SnmpPeriod)
	}

	dial := func() (*smux.Session, error) {
		var conn net.PacketConn
		var err error
		switch {
		case config.TCP:
			conn, err = tcpraw.Dial("tcp", config.RemoteAddr)
		case noDefaultRoute:
			conn, err = net.ListenPacket("udp", net.JoinHostPort(localAddr, "0"))
		default:
			conn, err = net.ListenPacket("udp", ":0")
		}
		if err != nil {
			return nil, err
		}
		raddr, err := net.ResolveUDPAddr("udp", config.RemoteAddr)
		if err != nil {
			conn.Close()
			return nil, err
		}
		kcpconn, _ := kcp.NewConn4(rand.Uint32(), raddr, block, config.DataShard, config.ParityShard, true, conn)
		kcpconn.SetStreamMode(true)
		kcpconn.SetWriteDelay(false)
		kcpconn.SetNoDelay(mode[0], mode[1], mode[2], mode[3])
		kcpconn.SetWindowSize(config.SndWnd, config.RcvWnd)
		kcpconn.SetMtu(config.MTU)
		kcpconn.SetACKNoDelay(config.AckNodelay)
		kcpconn.SetDSCP(config.DSCP)
		kcpconn.SetReadBuffer(config.SockBuf)
		kcpconn.SetWriteBuffer(config.SockBuf)
		smuxConfig := smux.DefaultConfig()
		smuxConfig.Version = config.SmuxVer
		smuxConfig.MaxReceiveBuffer = config.SmuxBuf
		smuxConfig.MaxStreamBuffer = config.StreamBuf
		smuxConfig.KeepAliveInterval = time.Duration(config.KeepAlive) * time.Second
		var stream io.ReadWriteCloser = kcpconn
		if !config.NoComp {
			stream = &compStream{kcpconn, snappy.NewBufferedWriter(kcpconn), snappy.NewReader(kcpconn)}
		}
		session, err := smux.Client(stream, smuxConfig)
		if err != nil {
			kcpconn.Close()
		}
		return session, err
	}

	sessions := make([]*smux.Session, config.Conn)
	expiries := make([]time.Time, config.Conn)
	for next := 0; ; next = (next + 1) % config.Conn {
		conn, err := listener.Accept()
		if err != nil {
			logger.Println(err)
			return 1
		}
		old := sessions[next]
		if old == nil || old.IsClosed() || (config.AutoExpire > 0 && time.Now().After(expiries[next])) {
			session, err := dial()
			if err != nil {
				logger.Println("dial:", err)
				conn.Close()
				continue
			}
			sessions[next], expiries[next] = session, time.Now().Add(time.Duration(config.AutoExpire)*time.Second)
			if old != nil {
				time.AfterFunc(time.Duration(config.ScavengeTTL)*time.Second, func() { old.Close() })
			}
		}
		go handleClient(logger, sessions[next], conn, logLevel == "debug" && !config.Quiet)
	}
}

// handleClient copies between one accepted connection and a new stream until either side closes.
func handleClient(logger *log.Logger, session *smux.Session, p1 net.Conn, debug bool) {
	defer p1.Close()
	p2, err := session.OpenStream()
	if err != nil {
		logger.Println(err)
		return
	}
	defer p2.Close()
	if debug {
		logger.Println("stream opened", "in:", p1.RemoteAddr(), "out:", p2.ID())
		defer logger.Println("stream closed", "in:", p1.RemoteAddr(), "out:", p2.ID())
	}
	done := make(chan struct{}, 2)
	pipe := func(dst io.Writer, src io.Reader) {
		io.Copy(dst, src)
		done <- struct{}{}
	}
	go pipe(p1, p2)
	go pipe(p2, p1)
	<-done
}

func blockCrypt(crypt string, pass []byte) (kcp.BlockCrypt, error) {
	switch crypt {
	case "aes":
		return kcp.NewAESBlockCrypt(pass)
	case "aes-128":
		return kcp.NewAESBlockCrypt(pass[:16])
	case "aes-192":
		return kcp.NewAESBlockCrypt(pass[:24])
	case "salsa20":
		return kcp.NewSalsa20BlockCrypt(pass)
	case "blowfish":
		return kcp.NewBlowfishBlockCrypt(pass)
	case "twofish":
		return kcp.NewTwofishBlockCrypt(pass)
	case "cast5":
		return kcp.NewCast5BlockCrypt(pass[:16])
	case "3des":
		return kcp.NewTripleDESBlockCrypt(pass[:24])
	case "tea":
		return kcp.NewTEABlockCrypt(pass[:16])
	case "xtea":
		return kcp.NewXTEABlockCrypt(pass[:16])
	case "xor":
		return kcp.NewSimpleXORBlockCrypt(pass)
	case "sm4":
		return kcp.NewSM4BlockCrypt(pass[:16])
	case "none":
		return kcp.NewNoneBlockCrypt(pass)
	}
	return nil, fmt.Errorf("unknown crypt: %s", crypt)
}

// compStream carries a session through snappy's framed format, flushing after every write.
type compStream struct {
	net.Conn
	w *snappy.Writer
	r *snappy.Reader
}

func (c *compStream) Read(p []byte) (int, error) { return c.r.Read(p) }

func (c *compStream) Write(p []byte) (int, error) {
	n, err := c.w.Write(p)
	if err == nil {
		err = c.w.Flush()
	}
	return n, err
}

// snmpLogger appends kcp's counters to path as CSV every period seconds, the header once.
func snmpLogger(logger *log.Logger, path string, period int) {
	for range time.Tick(time.Duration(period) * time.Second) {
		f, err := os.OpenFile(path, os.O_RDWR|os.O_CREATE|os.O_APPEND, 0644)
		if err != nil {
			logger.Println(err)
			return
		}
		w := csv.NewWriter(f)
		if info, err := f.Stat(); err == nil && info.Size() == 0 {
			w.Write(kcp.DefaultSnmp.Header())
		}
		w.Write(kcp.DefaultSnmp.ToSlice())
		w.Flush()
		f.Close()
	}
}
