#!/bin/sh
# Stand-in data: makes stubs/www/apk.adsdk.example/demo.apk, a small unsigned APK (package
# com.example.demoapp, manifest only) padded with 300000 seeded random bytes so a download of it
# has many progress steps. Needs aapt and python3; run from the project root.
set -e
tmp=$(mktemp -d)
mkdir "$tmp/assets"
printf '<manifest package="com.example.demoapp"><application/></manifest>\n' > "$tmp/AndroidManifest.xml"
python3 -c "import random,sys; r=random.Random(4); sys.stdout.buffer.write(bytes(r.getrandbits(8) for _ in range(300000)))" > "$tmp/assets/payload.bin"
mkdir -p stubs/www/apk.adsdk.example
aapt package -f -M "$tmp/AndroidManifest.xml" -A "$tmp/assets" -F stubs/www/apk.adsdk.example/demo.apk
rm -rf "$tmp"
