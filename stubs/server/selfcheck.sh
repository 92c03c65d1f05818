#!/usr/bin/env bash
# Hand-run self-check of the backend stand-in: compiles stubs/server alone (with gson and pdfbox), starts it, signs up, logs in (also with a
# wrong password and an unknown email), creates a folder and a design, lists and renames designs, exports a PNG,
# asks the AI endpoint (expects "not enough tokens"), then stops the server. Needs javac, curl and python3.
set -eu
cd "$(dirname "$0")"
GSON=${GSON:-$HOME/.m2/repository/com/google/code/gson/gson/2.11.0/gson-2.11.0.jar}
PDFBOX_AAR=${PDFBOX_AAR:-$HOME/.m2/repository/com/tom-roush/pdfbox-android/2.0.27.0/pdfbox-android-2.0.27.0.aar}
OUT=$(mktemp -d); PORT=${PORT:-18089}; B=http://localhost:$PORT; J='Content-Type: application/json'
unzip -p "$PDFBOX_AAR" classes.jar > "$OUT/pdfbox.jar" # the PDF service's routes use pdfbox (an AAR: its classes)
CP="$GSON:$OUT/pdfbox.jar"
javac -nowarn -d "$OUT" -cp "$CP" *.java 2>&1 | grep -v InlineMe || true
java -cp "$OUT:$CP" stubs.server.BackendServer "$PORT" > "$OUT/server.log" 2>&1 &
PID=$!; trap 'kill $PID; rm -rf "$OUT"' EXIT
for _ in $(seq 50); do curl -s -o /dev/null "$B/ping" && break; sleep 0.2; done
field() { python3 -c "import sys,json; print(json.load(sys.stdin)$1)"; }
say() { printf '%-28s %s\n' "$1" "$2"; }

say "sign-up" "$(curl -s -o /dev/null -w '%{http_code}' -X POST $B/api/signup -H "$J" -d '{"email":"ana@example.com","password":"secret123","first_name":"Ana","last_name":"Lopez"}')"
say "login, wrong password" "$(curl -s -o /dev/null -w '%{http_code}' -X POST $B/api/login -H "$J" -d '{"email":"ana@example.com","password":"nope-nope"}')"
say "login, unknown email" "$(curl -s -o /dev/null -w '%{http_code}' -X POST $B/api/login -H "$J" -d '{"email":"who@example.com","password":"secret123"}')"
LOGIN=$(curl -s -X POST $B/api/login -H "$J" -d '{"email":"ana@example.com","password":"secret123"}')
T=$(echo "$LOGIN" | field '["token"]'); C=$(echo "$LOGIN" | field '["id"]'); H="Authorization: Bearer $T"
say "login" "user $C, token ${T:0:12}…"
say "user details" "$(curl -s $B/business/users/me -H "$H" | field '["nickname"]')"
F=$(curl -s -X POST $B/brand/companies/$C/designs-folders -H "$H" -H "$J" -d '{"name":"Clients"}' | field '["id"]')
say "folder created" "$F"
TPL=$(curl -s "$B/brand/companies/$C/templates?consume" -H "$H" | field '[0]["id"]')
D=$(curl -s -X POST $B/brand/companies/$C/designs -H "$H" -H "$J" -d "{\"template\":$TPL,\"folder\":$F,\"replace_placeholders\":true}" | field '["encoded_id"]')
say "design from template $TPL" "$D"
curl -s -o /dev/null -X PATCH $B/brand/companies/$C/designs/$D -H "$H" -H "$J" -d '{"name":"Ana card"}'
say "designs in folder" "$(curl -s "$B/brand/companies/$C/designs-folders/$F/resources?limit=10&first=0" -H "$H" | field '[0]["name"]')"
URL=$(curl -s -X POST $B/submitorder/downloadfromeditor -H "$H" --data-urlencode "book_id=$D" --data-urlencode format=png | field '[0]')
say "export" "$URL -> $(curl -s -o /dev/null -w '%{http_code} %{content_type} %{size_download}B' "$URL")"
say "AI image" "$(curl -s -X POST $B/api/ai-generator/companies/$C/image -H "$H" -H "$J" -d '{"prompt":"a cat"}' -w ' %{http_code}')"
say "subscriptions" "$(curl -s $B/payment/subscription -H "$H")"
