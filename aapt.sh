#!/bin/bash
# Build step run by pom.xml (antrun, generate-sources) in target/: unpacks the AARs that
# maven-dependency-plugin copied to target/aar, puts their classes on the class path, rewrites the
# value ids that Debian's aapt1 rejects, and has aapt make R and target/app.ap_ from the app's and
# the libraries' resources. Usage: aapt.sh <basedir> <framework-res.apk>
set -e
base=$1; framework=$2
mkdir -p classes test-classes generated-sources/r
cd aar
for f in *.aar; do
  d=${f%.aar}
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    unzip -qo "$f" -d "$d"
    out=../classes
    case $d in monitor|espresso-idling-resource) out=../test-classes;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d $out; fi
    done
    if [ -f "$d/res/values/values.xml" ]; then
      sed -i -E 's|<id name="([^"]*)"/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"
    fi
  fi
done
res=""; pk=""
for d in */; do
  d=${d%/}
  case $d in monitor|espresso-idling-resource) continue;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res="$res -S aar/$d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    case $p in androidx.cardview|androidx.lifecycle.ktx) ;; *) pk="$pk:$p";; esac
  fi
done
cd ..
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
  -I "$framework" -J generated-sources/r -F app.ap_ --extra-packages "${pk#:}"
