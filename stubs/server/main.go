// Stand-in for the tunnel's server, for the example and the tests only: it reads the same
// CLIENT_CONFIG settings as the client, accepts its KCP sessions on RemoteAddr and forwards each
// smux stream to the TCP target given as its one argument. Ciphers: aes and none.
package main

import (
	"crypto/sha1"
	"encoding/json"
	"io"
	"log"
	"net"
	"os"
	"time"

	"github.com/golang/snappy"
	"github.com/xtaci/kcp-go/v5"
	"github.com/xtaci/smux"
	"golang.org/x/crypto/pbkdf2"

	"tunnel/src/main/go/client"
)

func main() {
	target := os.Args[1]
	config := client.Config{Crypt: "aes", DataShard: 10, ParityShard: 3, SmuxVer: 1, SmuxBuf: 4194304, StreamBuf: 2097152, KeepAlive: 10}
	if data, err := os.ReadFile(os.Getenv("CLIENT_CONFIG")); err != nil || json.Unmarshal(data, &config) != nil {
		log.Fatal("settings: ", os.Getenv("CLIENT_CONFIG"))
	}
	pass := pbkdf2.Key([]byte(config.Key), []byte(client.SALT), 4096, 32, sha1.New)
	var block kcp.BlockCrypt
	switch config.Crypt {
	case "aes":
		block, _ = kcp.NewAESBlockCrypt(pass)
	case "none":
		block, _ = kcp.NewNoneBlockCrypt(pass)
	default:
		log.Fatal("the stand-in server has no crypt ", config.Crypt)
	}
	listener, err := kcp.ListenWithOptions(config.RemoteAddr, block, config.DataShard, config.ParityShard)
	if err != nil {
		log.Fatal(err)
	}
	log.Println("listening on", config.RemoteAddr, "target", target)
	smuxConfig := smux.DefaultConfig()
	smuxConfig.Version = config.SmuxVer
	smuxConfig.MaxReceiveBuffer = config.SmuxBuf
	smuxConfig.MaxStreamBuffer = config.StreamBuf
	smuxConfig.KeepAliveInterval = time.Duration(config.KeepAlive) * time.Second
	for {
		session, err := listener.AcceptKCP()
		if err != nil {
			log.Fatal(err)
		}
		session.SetStreamMode(true)
		session.SetWriteDelay(false)
		session.SetNoDelay(0, 30, 2, 1)
		var stream io.ReadWriteCloser = session
		if !config.NoComp {
			stream = &compStream{session, snappy.NewBufferedWriter(session), snappy.NewReader(session)}
		}
		go serve(stream, smuxConfig, target)
	}
}

func serve(conn io.ReadWriteCloser, smuxConfig *smux.Config, target string) {
	mux, err := smux.Server(conn, smuxConfig)
	if err != nil {
		log.Println(err)
		return
	}
	defer mux.Close()
	for {
		stream, err := mux.AcceptStream()
		if err != nil {
			return
		}
		go func() {
			defer stream.Close()
			out, err := net.Dial("tcp", target)
			if err != nil {
				log.Println(err)
				return
			}
			defer out.Close()
			go func() {
				io.Copy(out, stream)
				out.Close()
			}()
			io.Copy(stream, out)
		}()
	}
}

// compStream carries a session through snappy's framed format, flushing after every write.
type compStream struct {
	io.ReadWriteCloser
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
