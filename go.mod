module tunnel

go 1.26.2

tool golang.org/x/mobile/cmd/gobind

require (
	github.com/golang/snappy v1.0.0
	github.com/xtaci/kcp-go/v5 v5.7.6
	github.com/xtaci/smux v1.5.58
	github.com/xtaci/tcpraw v1.2.25
	golang.org/x/crypto v0.60.0
)

require (
	github.com/coreos/go-iptables v0.8.0 // indirect
	github.com/google/gopacket v1.1.19 // indirect
	github.com/juju/ratelimit v1.0.2 // indirect
	github.com/klauspost/cpuid/v2 v2.4.1 // indirect
	github.com/klauspost/reedsolomon v1.14.2 // indirect
	github.com/kr/pretty v0.3.1 // indirect
	github.com/pion/transport/v5 v5.1.4 // indirect
	github.com/pkg/errors v0.9.1 // indirect
	github.com/tjfoc/gmsm v1.4.1 // indirect
	golang.org/x/mobile v0.0.0-20261011034528-197770444867 // indirect
	golang.org/x/mod v0.42.0 // indirect
	golang.org/x/net v0.63.0 // indirect
	golang.org/x/sync v0.24.0 // indirect
	golang.org/x/sys v0.50.0 // indirect
	golang.org/x/tools v0.52.0 // indirect
)
