#!/usr/bin/env bash
# Lo llama Maven antes de compilar: desempaqueta los AAR de target/aar (y target/aar-test) en
# target/classes (y target/test-classes) y enlaza con aapt el manifiesto, res/ y assets/ de la
# app junto con los recursos de las bibliotecas en target/resources.ap_ y sus clases R.
set -euo pipefail
cd "$(dirname "$0")/target"
res=(); paquetes=()
for origen in aar aar-test; do
  destino=classes; [ $origen = aar-test ] && destino=test-classes
  mkdir -p $destino
  for f in $origen/*.aar; do
    d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d $destino -x META-INF/MANIFEST.MF; fi
    done
    [ $origen = aar-test ] && continue
    paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml)")
    if [ -d "$d"/res ]; then
      # aapt v1 no conoce <id name=…> ni el atributo android:lStar (API 31).
      v="$d"/res/values/values.xml
      if [ -f "$v" ]; then sed -i 's/<id name=/<item type="id" name=/; /<attr name="android:lStar"\/>/d' "$v"; fi
      res+=(-S "$d"/res)
    fi
  done
done
mkdir -p gen
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J gen \
  --extra-packages "$(IFS=:; echo "${paquetes[*]}")"
# La R de la app es la de src/main/java; se compilan las de las bibliotecas.
javac -nowarn -d classes $(find gen -name R.java ! -path '*/cynevex/*')
